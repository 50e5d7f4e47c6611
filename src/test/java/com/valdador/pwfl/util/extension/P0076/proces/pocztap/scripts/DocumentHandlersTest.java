/*
 * Checks the script handlers the document service fires when a document is attached to or detached
 * from a correspondence process. action() registers a handler class for a document event on a
 * document class, after which the test drives DocumentService and inspects the result. The results
 * are either comment rows in pm_st_komentarze or the documents seen from another open activity.
 * The comment handlers need the user from a mock HTTP session bound to the thread, and the binding
 * is reset afterwards.
 */
package com.valdador.pwfl.util.extension.P0076.proces.pocztap.scripts;

import static org.junit.Assert.assertEquals;

import com.talrarex.util.documents.DocumentEventTypes;
import com.talrarex.util.documents.handlers.DocumentHandlerTypes;
import com.valdador.pwfl.archive.DocumentClass;
import com.valdador.pwfl.archive.DocumentService;
import com.valdador.pwfl.archive.WfDocument;
import com.valdador.pwfl.util.FinderFactory;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.util.extension.P0076.proces.pocztap.CorrespondenceTestSupport;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

@Transactional
public class DocumentHandlersTest extends CorrespondenceTestSupport {

    /**
     * The event name is stored both as the action's name and its source, with type SCRIPT, value
     * kp and the handler's class name as value2.
     */
    private void action(DocumentClass documentClass, String event, Class<?> handler) {
        jdbc().update("insert into pm_docclass_actions (docclass_id, name, source, type, value, value2) values (?, ?, ?, ?, 'kp', ?)",
                documentClass.getId(), event, event, DocumentHandlerTypes.SCRIPT, handler.getName());
    }

    @Test
    public void addingAndRemovingADocumentIsCommentedByTheUserWithTheFileNameAfterTheTasksCommentsAndKeepsOneShownRow() throws Exception {
        // Puts kp_rej, the acting user, into the Kancelaria role.
        role("stelmet_pp:kp:kancelaria", "Kancelaria", user("kp_rej", "Roman", "Rejestrator", null));
        DocumentClass documentClass = documentClass(false);
        action(documentClass, DocumentEventTypes.ADD_DOCUMENT_TO_PROCESS, AddCommentAfterAddedDocument.class);
        action(documentClass, DocumentEventTypes.REMOVE_DOCUMENT_FROM_PROCESS, AddCommentAfterDetachedDocument.class);
        String processId = startKp();
        String activityId = openedActivity(processId);
        // A stored action-10 row exists before the form data is set, to check that it is not
        // written a second time.
        jdbc().update("insert into pm_st_komentarze (processid, activityid, creator, action, recipient, date, comments) values"
                + " (?, ?, 'kp_rej', 10, '', '', 'wyświetlono')", processId, activityId);
        // The comment table columns hold two semicolon-separated rows for the same activity: an
        // action 3 comment Uwaga and the action 10 wyświetlono row already in the table.
        ServiceFactory.getActivityService().setActivityContext(processId, activityId, values("tk_activityid", activityId + ";" + activityId,
                "tk_autor_login", "kp_rej;kp_rej", "tk_akcja_id", "3;10", "tk_adresat_login", ";", "tk_adresat", ";", "tk_data", ";",
                "tk_komentarz", "Uwaga;wyświetlono"));
        // The session attribute username is what the handlers use as the comment author; resetting
        // the holder in finally keeps the binding from leaking into other tests on the same
        // thread.
        MockHttpServletRequest request = new MockHttpServletRequest();
        request.getSession().setAttribute("username", "kp_rej");
        RequestContextHolder.setRequestAttributes(new ServletRequestAttributes(request));
        try {
            DocumentService documentService = ServiceFactory.getDocumentService();
            WfDocument document = document(documentClass, "pismo");
            documentService.attachDocumentToProcess(document, "kp_rej", processId, activityId);
            // Ordered by action, attaching adds an action 4 row by kp_rej holding the file name
            // plik.txt, saves the table's Uwaga row and keeps wyświetlono only once.
            assertEquals(Arrays.asList("3|kp_rej|Uwaga", "4|kp_rej|plik.txt", "10|kp_rej|wyświetlono"), comments(processId, activityId));

            documentService.detachDocumentFromProcess(document.getId(), documentClass.getId(), "kp_rej", processId);
            // Detaching leaves an action 9 row with the same file name in place of the action 4
            // row.
            assertEquals(Arrays.asList("3|kp_rej|Uwaga", "9|kp_rej|plik.txt", "10|kp_rej|wyświetlono"), comments(processId, activityId));
        } finally {
            RequestContextHolder.resetRequestAttributes();
        }
    }

    /**
     * Each row is rendered as action|creator|comments and ordered by action, so the assertions
     * depend on no insertion order.
     */
    private List<String> comments(String processId, String activityId) {
        return jdbc().queryForList("select action || '|' || creator || '|' || comments from pm_st_komentarze where processid = ?"
                + " and activityid = ? order by action", String.class, processId, activityId);
    }

    @Test
    public void aDocumentAddedToTheLetterReachesEveryOpenTask() throws Exception {
        DocumentClass documentClass = documentClass(false);
        action(documentClass, DocumentEventTypes.ADD_DOCUMENT_TO_PROCESS, AttachDocumentToOpenedActivities.class);
        String processId = startKp();
        String registration = openedActivity(processId);
        // A second open task for kp_odb1 in the same process, the one that must receive the
        // document.
        String handling = openActivityFor(processId, "obsluga_korespondencji", "kp_odb1");

        ServiceFactory.getDocumentService().attachDocumentToProcess(document(documentClass, "pismo"), "admin", processId, registration);

        // The document attached at registration must also be found through the handling activity,
        // counting exactly one.
        assertEquals(1, FinderFactory.getDocumentFinder().getDocumentsFromActivity(processId, handling).size());
    }
}
