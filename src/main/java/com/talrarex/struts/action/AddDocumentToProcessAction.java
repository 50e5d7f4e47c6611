/*
 * Handles the attach request: without a session user it forwards to disconnect, otherwise it
 * attaches the document through the document service as that user and forwards to documentAdded
 * with a success message.
 */
package com.talrarex.struts.action;

import com.valdador.pwfl.i18n.MessageHelper;
import com.valdador.pwfl.util.ServiceFactory;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/** Attaches a document of the archive to the task (activity) of a process; bDocumentAdded is false meanwhile. */
public class AddDocumentToProcessAction extends Action {

    public static volatile boolean bDocumentAdded = true;

    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
        HttpSession session = request.getSession(false);
        if (session == null || session.getAttribute("username") == null) {
            return mapping.findForward("disconnect");
        }
        // The static flag is shared by all requests; the finally block sets it back even when
        // attaching throws.
        bDocumentAdded = false;
        try {
            // documentId and docclassId must be numeric; a missing or non-numeric value throws
            // NumberFormatException before the service runs, and no message attributes are set.
            ServiceFactory.getDocumentService().attachDocumentToProcess(Long.parseLong(request.getParameter("documentId")),
                    Long.parseLong(request.getParameter("docclassId")), (String) session.getAttribute("username"),
                    request.getParameter("processId"), request.getParameter("activityId"));
        } finally {
            bDocumentAdded = true;
        }
        request.setAttribute("message", MessageHelper.getMessage("Dokument_zostal_dodany_do_zadania"));
        request.setAttribute("messageType", "success");
        request.setAttribute("auditSuccess", true);
        return mapping.findForward("documentAdded");
    }
}
