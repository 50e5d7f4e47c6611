/*
 * Lists the session user's reports of the private access type into "alReports" and forwards to
 * "showReports"; without a session or a "username" attribute it forwards to "welcome" and loads
 * nothing.
 */
package com.talrarex.struts.action.reports;

import com.talrarex.database.DBManagement;
import com.talrarex.database.ReportsTable;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/** The user's reports. */
public class ShowReportsAction extends Action {

    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
        HttpSession session = request.getSession(false);
        if (session == null || session.getAttribute("username") == null) {
            return mapping.findForward("welcome");
        }
        // Only REPORT_ACCESS_PRIVATE reports are asked for, with the user name taken straight from
        // the session.
        request.setAttribute("alReports", new DBManagement().GetAllReportsForUserWithType((String) session.getAttribute("username"),
                ReportsTable.REPORT_ACCESS_PRIVATE));
        return mapping.findForward("showReports");
    }
}
