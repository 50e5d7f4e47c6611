/*
 * Tests the change form for document-class actions. Two actions are inserted with JDBC, then
 * /ChangeAction.do is posted as admin to rename one and set its process and handler class. change
 * asserts that every response, success or error, forwards to the actions page and still lists both
 * actions. The outcome is read from messageType, and the stored row is read back through
 * DBManagement.
 */
package com.talrarex.struts.action;

import static org.junit.Assert.assertEquals;

import com.talrarex.database.ActionTable;
import com.talrarex.database.DBManagement;
import com.talrarex.util.documents.DocumentEventTypes;
import com.talrarex.util.documents.handlers.DocumentHandlerTypes;
import com.valdador.pwfl.archive.DocumentClass;

import java.util.List;

import javax.sql.DataSource;

import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.mock.web.MockHttpServletRequest;

public class ChangeActionActionTest extends ArchiveTestSupport {

    @Autowired
    private DataSource dataSource;

    /**
     * Uses the same source and type that change later sends, and returns the key produced by the
     * RETURNING clause.
     */
    private long action(DocumentClass documentClass, String name) {
        return new JdbcTemplate(dataSource).queryForObject("INSERT INTO pm_docclass_actions (docclass_id, name, source, type)"
                + " VALUES (?, ?, ?, ?) RETURNING id", Long.class, documentClass.getId(), name,
                DocumentEventTypes.ADD_DOCUMENT_TO_PROCESS, DocumentHandlerTypes.SCRIPT);
    }

    @SuppressWarnings("unchecked")
    private MockHttpServletRequest change(DocumentClass documentClass, long actionId, String name, String handler) throws Exception {
        MockHttpServletRequest request = request("/ChangeAction.do", "admin");
        request.setParameter("docclassId", String.valueOf(documentClass.getId()));
        request.setParameter("actionId", String.valueOf(actionId));
        request.setParameter("actionName", name);
        request.setParameter("actionSource", DocumentEventTypes.ADD_DOCUMENT_TO_PROCESS);
        request.setParameter("actionType", DocumentHandlerTypes.SCRIPT);
        request.setParameter("actionProcess", "kp");
        request.setParameter("values", handler);
        request.setParameter("invokeForNewVersion", "true");
        assertEquals("/WEB-INF/jsp/archive/actions.jsp", perform(request).getForwardedUrl());
        // Exactly two actions must be listed after any change, so a change, refused or not,
        // neither adds nor drops a row.
        assertEquals(2, ((List<ActionTable>) request.getAttribute("alActions")).size());
        return request;
    }

    @Test
    public void savesAVerifiedActionAndRefusesAWrongOne() throws Exception {
        DocumentClass documentClass = documentClass(false);
        long actionId = action(documentClass, "pierwsza");
        action(documentClass, "druga");
        String handler = RecordingHandler.class.getName();

        // The form's actionProcess is stored as the action's first value and the handler class
        // name as its second, as the three asserts below read them back.
        assertEquals("success", change(documentClass, actionId, "zmieniona", handler).getAttribute("messageType"));
        ActionTable saved = new DBManagement().getAction(String.valueOf(actionId));
        assertEquals("zmieniona", saved.getActionName());
        assertEquals("kp", saved.getActionValue());
        assertEquals(handler, saved.getActionValue2());

        // Renaming to the other action's name is refused, and so is a handler naming
        // java.lang.String. Afterwards the stored name is still the one from the first successful
        // change.
        assertEquals("error", change(documentClass, actionId, "druga", handler).getAttribute("messageType"));
        assertEquals("error", change(documentClass, actionId, "trzecia", String.class.getName()).getAttribute("messageType"));
        assertEquals("zmieniona", new DBManagement().getAction(String.valueOf(actionId)).getActionName());
    }
}
