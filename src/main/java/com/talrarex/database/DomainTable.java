/*
 * An immutable holder of a domain's id, set through its constructor.
 */
package com.talrarex.database;

import lombok.AllArgsConstructor;
import lombok.Getter;

/** A login domain as a row of the domains list. */
@Getter
@AllArgsConstructor
public class DomainTable {

    private final Long id;
}
