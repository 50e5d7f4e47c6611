/*
 * Runs a saved search view: it checks the session, then the user's access to the view named by
 * m_sViewId, turns the view's stored variables into search form lines, runs the first page of a
 * SearchQuery sized by the user's page size, and forwards to the results page.
 */
package com.talrarex.struts.action;

import com.talrarex.database.DBManagement;
import com.talrarex.i18n.I18N;
import com.talrarex.struts.form.AdvanceVariableForm;
import com.talrarex.util.UsersManagement;
import com.valdador.pwfl.workflow.search.SearchQuery;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/** Runs a search view that is the user's or shared with the user: the processes its variables find, a page of them. */
public class SearchAdvanceUserViewAction extends Action {

    /**
     * Must be set before execute; it is read for the access check, for loading the variables and
     * for the query.
     */
    public String m_sViewId;

    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
        HttpSession session = request.getSession(false);
        // A missing session or "username" attribute goes to "welcome" before any database work.
        if (session == null || session.getAttribute("username") == null) {
            return mapping.findForward("welcome");
        }
        String userName = (String) session.getAttribute("username");
        DBManagement dbm = new DBManagement();
        // When the view is neither the user's nor shared with them, a translated error goes to
        // "showErrorMessage" and no query runs.
        if (!dbm.isUserSearchViewAvailable(m_sViewId, userName)) {
            request.setAttribute("message", new I18N(request).getString("Brak_uprawnien"));
            request.setAttribute("messageType", "error");
            return mapping.findForward("showErrorMessage");
        }
        AdvanceVariableForm[] variables = dbm.getUserSearchViewVariables(m_sViewId).stream().map(AdvanceVariableForm::new)
                .toArray(AdvanceVariableForm[]::new);
        // The first page is stored as "alSearchResult" for the "showAdvanceSearchResult" page.
        request.setAttribute("alSearchResult", new SearchQuery(userName, variables)
                .queryFirst(UsersManagement.getUserDefinedPageSize(userName), m_sViewId));
        return mapping.findForward("showAdvanceSearchResult");
    }
}
