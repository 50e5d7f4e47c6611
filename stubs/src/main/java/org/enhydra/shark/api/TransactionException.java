// Stand-in for the workflow engine's exception (org.enhydra.shark.api.TransactionException): a failed engine transaction.
package org.enhydra.shark.api;

public class TransactionException extends Exception {

    public TransactionException(Throwable cause) {
        super(cause);
    }
}
