// Stand-in for SAP JCo's DataProviderException (com.sap.conn.jco.ext): a destination provider's failure.
package com.sap.conn.jco.ext;

public class DataProviderException extends RuntimeException {

    public enum Reason {
        INVALID_CONFIGURATION, INTERNAL_ERROR
    }

    public DataProviderException(Reason reason, String message, Throwable cause) {
        super(reason + ": " + message, cause);
    }

    public DataProviderException(Reason reason, Throwable cause) {
        this(reason, cause == null ? null : cause.getMessage(), cause);
    }
}
