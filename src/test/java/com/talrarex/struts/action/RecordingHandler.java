/*
 * A document event handler that appends "processId:documentId" to a shared static list on each
 * event, so a test can see which process handled which document.
 */
package com.talrarex.struts.action;

import com.talrarex.enhydra.shark.transaction.WfActivityTransaction;
import com.talrarex.util.documents.DocumentEvent;
import com.talrarex.util.documents.handlers.DocumentEventHandler;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** A document event handler of the tests: records the process and document of each event. */
public class RecordingHandler implements DocumentEventHandler {

    /**
     * Shared by all instances and tests, so entries accumulate until cleared; the copy-on-write
     * list lets a test iterate while handlers add.
     */
    public static final List<String> events = new CopyOnWriteArrayList<>();

    private final String processId;

    public RecordingHandler(String processId) {
        this.processId = processId;
    }

    @Override
    public void handleEvent(WfActivityTransaction transaction, DocumentEvent documentEvent) {
        events.add(processId + ":" + documentEvent.getDocument().getLDocumentId());
    }
}
