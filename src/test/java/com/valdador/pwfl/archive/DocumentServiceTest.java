/*
 * Checks that attaching a document to a process and detaching it run the handlers configured for
 * the document's class. action writes handler rows straight into pm_docclass_actions, and
 * RecordingHandler records one event per run in a shared static list. Two processes are created
 * from different definitions, then the document is attached twice to one and once to the other.
 * The test checks which attaches fire the handler, where the document can be found, and that a
 * detach fires the remove handler and empties the process.
 */
package com.valdador.pwfl.archive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.talrarex.struts.action.ArchiveTestSupport;
import com.talrarex.struts.action.RecordingHandler;
import com.talrarex.util.documents.DocumentEventTypes;
import com.talrarex.util.documents.handlers.DocumentHandlerTypes;
import com.valdador.pwfl.util.FinderFactory;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.workflow.process.ProcessService;
import com.valdador.pwfl.workflow.process.util.ProcessBuilderDefinition;

import java.util.Arrays;
import java.util.HashMap;

import javax.sql.DataSource;

import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;

public class DocumentServiceTest extends ArchiveTestSupport {

    @Autowired
    private DataSource dataSource;

    @Autowired
    private ProcessService processService;

    /**
     * Adds a SCRIPT handler row for the class, using the event as both its name and its source.
     * value holds the process definition the handler is tied to and value2 the handler class, here
     * RecordingHandler.
     */
    private void action(DocumentClass documentClass, String event, String processDefinition) {
        new JdbcTemplate(dataSource).update("INSERT INTO pm_docclass_actions (docclass_id, name, source, type, value, value2)"
                + " VALUES (?, ?, ?, ?, ?, ?)", documentClass.getId(), event, event, DocumentHandlerTypes.SCRIPT, processDefinition,
                RecordingHandler.class.getName());
    }

    @Test
    public void attachingAndDetachingRunTheClassesHandlersOncePerProcess() throws Exception {
        DocumentClass documentClass = documentClass(false, "Numer");
        action(documentClass, DocumentEventTypes.ADD_DOCUMENT_TO_PROCESS, "kp");
        // The remove handler has no process definition, while the add handler is tied only to
        // "kp".
        action(documentClass, DocumentEventTypes.REMOVE_DOCUMENT_FROM_PROCESS, null);
        WfDocument document = document(documentClass, "a", "Numer", "K/1");
        String process = processService.createProcess(new ProcessBuilderDefinition("kp", "admin", null, "stelmet_pp", new HashMap<>()));
        String otherProcess = processService.createProcess(
                new ProcessBuilderDefinition("kw", "admin", null, "stelmet_poczta_wychodza", new HashMap<>()));
        // RecordingHandler.events is static and shared, so events left by setup or by earlier
        // tests are cleared before the counted calls.
        RecordingHandler.events.clear();

        DocumentService documentService = ServiceFactory.getDocumentService();
        documentService.attachDocumentToProcess(document, "admin", process, "a1");
        documentService.attachDocumentToProcess(document, "admin", process, "a2");
        documentService.attachDocumentToProcess(document, "admin", otherProcess, "b1");
        // Only one event "processId:documentId" is expected from three attaches. The second attach
        // to the same process adds none, and the attach to the process made from "kw" adds none,
        // since the handler is tied to "kp".
        assertEquals(Arrays.asList(process + ":" + document.getId()), RecordingHandler.events);
        // The document was attached under "a1" and then "a2", and it must be found once under
        // "a2".
        assertEquals(1, FinderFactory.getDocumentFinder().getDocumentsFromActivity(process, "a2").size());
        assertEquals("K/1", FinderFactory.getDocumentFinder().getDocumentsFromProcess(process).get(0).getIndexValue("Numer"));

        documentService.detachDocumentFromProcess(document.getId(), documentClass.getId(), "admin", process);
        // The detach fires the remove handler, so the list grows from one event to two, and the
        // process no longer lists the document.
        assertEquals(2, RecordingHandler.events.size());
        assertTrue(FinderFactory.getDocumentFinder().getDocumentsFromProcess(process).isEmpty());
    }
}
