// Stand-in for SAP JCo's JCoException: a failed connection to or call of the SAP system.
package com.sap.conn.jco;

public class JCoException extends Exception {

    /**
     * Takes only a message here; JCo's JCoException also carries an error group.
     */
    public JCoException(String message) {
        super(message);
    }
}
