/*
 * Workflow tool-agent entry point for the end of the process; it only writes a trace log entry and
 * changes no process state.
 */
package com.valdador.pwfl.util.extension.P0076.proces.pocztaw.automatic;

import org.apache.log4j.Logger;
import org.enhydra.shark.api.internal.toolagent.AppParameter;

public class KoniecProcesu {

    public static Logger log = Logger.getLogger(StartProcesu.class);

    public static void execute(AppParameter trans, AppParameter activityId, AppParameter processId) throws Exception {
        log.trace("*** KoniecProcesu application ***");
    }
}
