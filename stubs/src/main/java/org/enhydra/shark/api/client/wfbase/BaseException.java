// Stand-in for the workflow engine's exception (org.enhydra.shark.api.client.wfbase.BaseException): a failed engine call.
package org.enhydra.shark.api.client.wfbase;

public class BaseException extends Exception {

    public BaseException(Throwable cause) {
        super(cause);
    }
}
