/*
 * Hands out the program's finder beans by type from SpringContext's static context: SQL, users,
 * positions, documents, document class indexes, processes and activities. Nothing is cached here,
 * so each getter looks its bean up again. Each getter needs the context to be set, and the context
 * must hold exactly one bean of the asked type, or Spring's getBean throws.
 */
package com.valdador.pwfl.util;

import com.valdador.pwfl.search.sql.SQLFinder;

/** Static access to the program's finders for code that is not a Spring bean. */
public class FinderFactory {

    /**
     * A call made before SpringContext has its context fails, because the static field is still
     * null.
     */
    public static SQLFinder getSQLFinder() {
        return SpringContext.getBean(SQLFinder.class);
    }

    public static com.valdador.pwfl.administration.user.UserFinder getUserFinder() {
        return SpringContext.getBean(com.valdador.pwfl.administration.user.UserFinder.class);
    }

    public static com.valdador.pwfl.administration.structure.PositionFinder getPositionFinder() {
        return SpringContext.getBean(com.valdador.pwfl.administration.structure.PositionFinder.class);
    }

    public static com.valdador.pwfl.archive.DocumentFinder getDocumentFinder() {
        return SpringContext.getBean(com.valdador.pwfl.archive.DocumentFinder.class);
    }

    public static com.valdador.pwfl.archive.DocumentClassIndexFinder getDocumentClassIndexFinder() {
        return SpringContext.getBean(com.valdador.pwfl.archive.DocumentClassIndexFinder.class);
    }

    public static com.valdador.pwfl.workflow.process.ProcessFinder getProcessFinder() {
        return SpringContext.getBean(com.valdador.pwfl.workflow.process.ProcessFinder.class);
    }

    public static com.valdador.pwfl.workflow.activity.ActivityFinder getActivityFinder() {
        return SpringContext.getBean(com.valdador.pwfl.workflow.activity.ActivityFinder.class);
    }
}
