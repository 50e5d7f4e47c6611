/*
 * Renders a Java boolean as the literal true or false for building native SQL text.
 */
package com.valdador.pwfl.database;

/** SQL literals of the program's database (PostgreSQL). */
public class NativeSqlUtils {

    public static String getBooleanValue(boolean value) {
        return value ? "true" : "false";
    }
}
