/*
 * Reads the logged-in user's id and password from the HTTP session, and checks whether a process
 * definition asks for tasks to be accepted with a password. The session readers never create a
 * session.
 */
package com.valdador.pwfl.form.util;

import com.talrarex.util.SharkFunctions;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.enhydra.shark.xpdl.elements.WorkflowProcess;

public class FormUtils {

    /** The process definition's extended attribute that asks for the password when a task is accepted. */
    public static final String ACCEPT_TASK_WITH_PASSWORD = "ACCEPT_TASK_WITH_PASSWORD";

    /**
     * Null when there is no session or no username attribute.
     */
    public static String getUserIdFromSession(HttpServletRequest request) {
        return getSessionAttribute(request, "username");
    }

    public static String getUserPasswordFromSession(HttpServletRequest request) {
        return getSessionAttribute(request, "password");
    }

    /**
     * True only when the definition exists, carries the attribute and its value parses as true
     * ignoring case; any other value, such as "yes", gives false.
     */
    public static boolean shouldAcceptTaskWithPassword(String processDefId) {
        WorkflowProcess process = SharkFunctions.getWorkflowProcessByDefId(processDefId);
        return process != null && process.getExtendedAttributes().containsElement(ACCEPT_TASK_WITH_PASSWORD)
                && Boolean.parseBoolean(process.getExtendedAttributes().getFirstExtendedAttributeForName(ACCEPT_TASK_WITH_PASSWORD).getVValue());
    }

    private static String getSessionAttribute(HttpServletRequest request, String name) {
        // getSession(false) keeps a mere read from creating a new session for a visitor who has
        // none.
        HttpSession session = request.getSession(false);
        return session == null ? null : (String) session.getAttribute(name);
    }
}
