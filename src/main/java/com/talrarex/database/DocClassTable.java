/*
 * A mutable bean of a class's id, name and index folder path, which DBManagement.getDocClass
 * fills.
 */
package com.talrarex.database;

import lombok.Getter;
import lombok.Setter;

/** A document class as the archive screens read it. */
@Getter
@Setter
public class DocClassTable {

    private long id;

    private String docClassName;

    private String docClassIndexPath;
}
