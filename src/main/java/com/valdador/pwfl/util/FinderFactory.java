package com.valdador.pwfl.util;

import com.valdador.pwfl.search.sql.SQLFinder;

/** Static access to the program's finders for code that is not a Spring bean. */
public class FinderFactory {

    public static SQLFinder getSQLFinder() {
        return SpringContext.getBean(SQLFinder.class);
    }
}
