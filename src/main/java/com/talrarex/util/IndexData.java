/*
 * Mutable holder of one index's id, name and value, with generated getters, setters and
 * constructor.
 */
package com.talrarex.util;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Setter;

/** The value of one index of a document. */
@Getter
@Setter
@AllArgsConstructor
public class IndexData {

    private long id;

    private String name;

    private String value;
}
