// Stand-in for SAP JCo's JCoContext: the SAP stand-in answers every call from its data files and keeps no session state to bind.
package com.sap.conn.jco;

public final class JCoContext {

    private JCoContext() {
    }

    public static void begin(JCoDestination destination) throws JCoException {
        destination.ping();
    }

    /**
     * end does nothing here, while JCo's end closes the stateful session that begin opened.
     */
    public static void end(JCoDestination destination) throws JCoException {
    }
}
