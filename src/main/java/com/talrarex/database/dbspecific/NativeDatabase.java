/*
 * Returns the engine-specific column name as a fixed constant, without querying any database.
 */
package com.talrarex.database.dbspecific;

public class NativeDatabase {

    /** The object-id column of the workflow engine's tables. */
    public static String getSharkObjectIdColumnName() {
        return "oid";
    }
}
