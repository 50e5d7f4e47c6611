/*
 * Holds one rewrite rule, embedded in its index, that document creation applies to a new value in
 * list order.
 */
package com.valdador.pwfl.archive;

import javax.persistence.Column;
import javax.persistence.Embeddable;

import lombok.Getter;
import lombok.Setter;

/** A rewrite of an index value: the pattern (a regular expression when isRegex) replaced by the replacement. */
@Embeddable
@Getter
@Setter
public class IndexPattern {

    private String pattern;

    private String replacement;

    @Column(name = "is_regex")
    private Boolean isRegex;
}
