/*
 * Prepares the archive's main page: it lists all document classes, keeps those the session user
 * may read, and puts them, the active tab, an optional default tab and an optional message into
 * request attributes. The public fields must be set before execute, since it only reads them.
 */
package com.talrarex.struts.action;

import com.talrarex.util.Authorization;
import com.valdador.pwfl.archive.DocumentClass;
import com.valdador.pwfl.util.ServiceFactory;

import java.util.List;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/** The archive's main view: the classes the user may read, the tab to open and a message. */
public class ShowArchiveViewsAction extends Action {

    /**
     * Only when this is true is m_sDefaultTab passed on as "defaultTab"; a set m_sDefaultTab alone
     * is ignored.
     */
    public boolean m_bDefaultTab = false;

    public String m_sDefaultTab;

    public String m_sMessage;

    public String m_sMessageType;

    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
        HttpSession session = request.getSession(false);
        // A missing session or user forwards to "disconnect" before the classes are loaded.
        if (session == null || session.getAttribute("username") == null) {
            return mapping.findForward("disconnect");
        }
        String userName = (String) session.getAttribute("username");
        List<DocumentClass> classes = ServiceFactory.getDocumentClassService().getDocumentClasses().stream()
                .filter(dc -> Authorization.CheckRight("System.Archive.DocClasses." + dc.getId() + ".read", userName, false) == 0)
                .collect(Collectors.toList());
        request.setAttribute("alDocClasses", classes);
        request.setAttribute("activeTab", "ShowArchiveViews.do");
        if (m_bDefaultTab) {
            request.setAttribute("defaultTab", m_sDefaultTab);
        }
        // The message type is passed on only together with a message; a null message leaves both
        // attributes unset.
        if (m_sMessage != null) {
            request.setAttribute("message", m_sMessage);
            request.setAttribute("messageType", m_sMessageType);
        }
        return mapping.findForward("showArchiveViews");
    }
}
