/*
 * Hands out the QueryExecutor bean from SpringContext's static context, which must already be set.
 */
package com.valdador.pwfl.util;

/** Static access to the program's components for code that is not a Spring bean. */
public class ComponentFactory {

    public static QueryExecutor getQueryExecutor() {
        return SpringContext.getBean(QueryExecutor.class);
    }
}
