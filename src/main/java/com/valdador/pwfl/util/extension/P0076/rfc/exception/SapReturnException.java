package com.valdador.pwfl.util.extension.P0076.rfc.exception;

import com.valdador.pwfl.util.extension.P0076.model.rfc.ReturnTableData;

/**
 * Exception that represents RETURN type table from SAP RFC function.
 */
public class SapReturnException extends Exception {
    /**
     * Table "RETURN" from SAP function.
     */
    private ReturnTableData[] messageTab;

    /**
     * Default constructor.
     *
     * @param msgTab Array of {@link ReturnTableData} objects.
     */
    public SapReturnException(final ReturnTableData[] msgTab) {
        // No message text is passed to the superclass, so getMessage() carries nothing; the SAP
        // messages are read through getSAPError().
        super();
        messageTab = msgTab;
    }

    /**
     * Get all SAP messages as string, each followed by a new line character.
     *
     * @return String with SAP error message.
     */
    public String getSAPError() {
        StringBuilder sb = new StringBuilder();

        // A null array passed to the constructor fails here, and an empty one gives an empty
        // string.
        for (final ReturnTableData returnData : messageTab) {
            sb.append(returnData.getMessage());
            // The separator comes after every message, so the result ends with a line break.
            sb.append(System.lineSeparator());
        }

        return sb.toString();
    }
}
