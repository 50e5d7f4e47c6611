/*
 * Runs as an end-of-process application that only writes a trace log entry and changes no
 * parameter or process data.
 */
package com.valdador.pwfl.util.extension.P0076.proces.pocztap.automatic;

import org.apache.log4j.Logger;
import org.enhydra.shark.api.internal.toolagent.AppParameter;

public class KoniecProcesu{ 
	public static Logger log = Logger.getLogger(KoniecProcesu.class);
	
    public static void execute(AppParameter trans, AppParameter activityid, AppParameter processid)
        throws Exception {
    	log.trace("*** KoniecProcesu application ***");
    }
}
