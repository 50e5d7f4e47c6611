/*
 * Checks which document classes /AddingDocumentFromDisk.do offers a user. Admin sees a new class;
 * a user holding only the class's add.process right sees it only when adding from a process.
 */
package com.talrarex.struts.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.talrarex.util.Authorization;
import com.valdador.pwfl.archive.DocumentClass;

import java.util.List;

import org.apache.struts.Globals;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;

public class AddingDocumentFromDiskActionTest extends ArchiveTestSupport {

    /**
     * Opens the page for process "1_pkg_proc". It checks the process id is passed back and a
     * Struts transaction token is saved in the session, then returns the offered classes.
     */
    @SuppressWarnings("unchecked")
    private List<DocumentClass> classes(String userName, String fromProcess) throws Exception {
        MockHttpServletRequest request = request("/AddingDocumentFromDisk.do", userName);
        request.setParameter("processId", "1_pkg_proc");
        request.setParameter("searchProcessesSource", fromProcess);
        assertEquals("/WEB-INF/jsp/archive/addingNewDocument.jsp", perform(request).getForwardedUrl());
        assertEquals("1_pkg_proc", request.getAttribute("processId"));
        assertNotNull(request.getSession().getAttribute(Globals.TRANSACTION_TOKEN_KEY));
        return (List<DocumentClass>) request.getAttribute("alDocClasses");
    }

    @Test
    public void offersTheClassesTheUserMayAddTo() throws Exception {
        // A new class in directory 1 without indexing.
        DocumentClass documentClass = documentClass(false);
        assertTrue(classes("admin", "false").stream().anyMatch(dc -> dc.getId().equals(documentClass.getId())));

        String user = unique("jan");
        // The fresh user gets only the add.process right on this class. With searchProcessesSource
        // true exactly one class is offered; with false this class is not offered.
        Authorization.addRight("System.Archive.DocClasses." + documentClass.getId() + ".add.process", user, false);
        assertEquals(1, classes(user, "true").size());
        assertFalse(classes(user, "false").stream().anyMatch(dc -> dc.getId().equals(documentClass.getId())));
    }
}
