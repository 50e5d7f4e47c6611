/*
 * Prepares the page for adding a document from disk for a logged-in user. It reads optional
 * activity, process and redirect parameters and loads the document classes the user may use,
 * limited to process uploads when searchProcessesSource is true. It translates the class names and
 * descriptions, sorts the classes by translated name and puts everything on the request. A token
 * is saved so the later submission can be checked against duplicate posts. Without a session or
 * user name it forwards to disconnect.
 */
package com.talrarex.struts.action;

import com.talrarex.i18n.I18NCustom;
import com.valdador.pwfl.archive.DocumentClass;
import com.valdador.pwfl.archive.DocumentClassService;
import com.valdador.pwfl.archive.DocumentUploadSource;
import com.valdador.pwfl.util.ServiceFactory;

import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class AddingDocumentFromDiskAction extends Action {
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {

		HttpSession session = request.getSession(false);

		if (session != null && session.getAttribute("username") != null) {
			I18NCustom customi18n = new I18NCustom(request);
			String sUserName = (String) session.getAttribute("username");

			String activityId = request.getParameter("activityId");
			String processId = request.getParameter("processId");
			String redirect = request.getParameter("redirect");
			String searchProcessesSourceParam = request.getParameter("searchProcessesSource");
			// Only a non-empty parameter is parsed, and parseBoolean gives true only for "true" in
			// any case.
			Boolean searchProcessesSource = false;
			if (StringUtils.isNotEmpty(searchProcessesSourceParam)) {
				searchProcessesSource = Boolean.parseBoolean(searchProcessesSourceParam);
			}

			// Null ids become empty strings so the page always receives a string.
			if (activityId == null) {
				activityId = "";
			}
			if (processId == null) {
				processId = "";
			}

			// pobranie listy klas dokumentow
			DocumentClassService dcs = ServiceFactory.getDocumentClassService();
			List<DocumentClass> classes = null;
			if (searchProcessesSource) {
				classes = dcs.getDocumentClassesForUser(sUserName, DocumentUploadSource.PROCESS);
			} else {
				classes = dcs.getDocumentClassesForUser(sUserName);
			}
			dcs.getDocumentClassesForUser(sUserName);

			// Translation overwrites the names on the loaded objects, so the sort that follows
			// orders by the text the user sees.
			for (DocumentClass documentClass : classes) {
				documentClass.setName(customi18n.getString(documentClass.getName()));
				documentClass.setDescription(customi18n.getString(documentClass.getDescription()));
			}
			classes.sort((docClass1, docClass2) -> docClass1.getName().compareToIgnoreCase(docClass2.getName()));

			request.setAttribute("activityId", activityId);
			request.setAttribute("processId", processId);
			// A message flagged in the session is shown once: the escaped message parameter goes
			// on the request and the session entry is removed, so a reload doesn't repeat it.
			Object showMessage = request.getSession().getAttribute("message");
			if (showMessage != null) {
				request.setAttribute("message", StringEscapeUtils.escapeHtml4(request.getParameter("message")));
				request.getSession().removeAttribute("message");
			}
			// escapeHtml4 keeps parameter text from being read as markup when the page prints it.
			request.setAttribute("messageType", StringEscapeUtils.escapeHtml4(request.getParameter("messageType")));
			request.setAttribute("alDocClasses", classes);

			if (StringUtils.isNotEmpty(redirect)) {
				request.setAttribute("redirect", redirect);
			}
			request.setAttribute("searchProcessesSource", searchProcessesSource);
			saveToken(request);
			return mapping.findForward("showAddingNewDocument");
		} else {
			return mapping.findForward("disconnect");
		}
	}

}
