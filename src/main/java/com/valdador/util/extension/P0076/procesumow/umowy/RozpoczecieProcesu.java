/*
 * Workflow tool-agent action called with the transaction, process id and activity id parameters.
 * Its execute method only writes a debug log line and neither reads nor changes any process data.
 */
package com.valdador.util.extension.P0076.procesumow.umowy;

import org.apache.log4j.Logger;
import org.enhydra.shark.api.internal.toolagent.AppParameter;

public class RozpoczecieProcesu {
	
	public static Logger log = Logger.getLogger(RozpoczecieProcesu.class);
    /**
     * 
     * @param transaction
     * @param processId id procesu
     * @param activityId id aktywności
     * 
     */
    public static void execute(AppParameter transaction, AppParameter processId, AppParameter activityId){
        log.debug("****** RozpoczecieProcesu void execute ******");
    }
}
