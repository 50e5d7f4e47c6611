/*
 * Interface that script actions' classes implement.
 */
package com.talrarex.util.documents.handlers;

import com.talrarex.enhydra.shark.transaction.WfActivityTransaction;
import com.talrarex.util.documents.DocumentEvent;

/**
 * Code that a document class's action of type DocumentHandlerTypes.SCRIPT names (its class name in the action's
 * second value); it is made with the process id and handles the event.
 */
public interface DocumentEventHandler {

    /**
     * Receives the activity transaction to work in and the event; any exception it throws passes
     * up to the caller.
     */
    void handleEvent(WfActivityTransaction transaction, DocumentEvent documentEvent) throws Exception;
}
