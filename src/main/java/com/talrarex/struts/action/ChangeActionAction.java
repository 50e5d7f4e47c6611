/*
 * Saves edits to an existing action of a document class and redisplays that class's action list.
 * ActionVerifier checks the form against the stored action's current name. On success the action
 * is reloaded, overwritten with the form values and saved through DBManagement. Success or error
 * text and an audit flag go on the request either way, and the list is then reloaded with its type
 * and source values translated for display.
 */
package com.talrarex.struts.action;

import com.talrarex.database.ActionTable;
import com.talrarex.database.DBManagement;
import com.talrarex.i18n.I18N;
import com.talrarex.struts.form.AddActionForm;
import com.talrarex.util.ActionVerifier;
import com.valdador.pwfl.i18n.MessageHelper;

import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class ChangeActionAction extends Action {
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
		AddActionForm addActionForm = (AddActionForm) form;
		String documentClassId = request.getParameter("docclassId");
		String actionId = request.getParameter("actionId");
		String sValue = "";

		String actionName = addActionForm.getActionName();

		I18N i18n = new I18N(request);

		DBManagement dbm = new DBManagement();

		ActionTable action = dbm.getAction(actionId);
		ActionVerifier av = new ActionVerifier(addActionForm, i18n, action.getActionName(), false);
		if (!av.isSuccess()) {
			request.setAttribute("auditSuccess", false);
			request.setAttribute("message", av.getErrorMessage());
			request.setAttribute("messageType", "error");

		} else {
			sValue = addActionForm.getActionProcess();

			ActionTable actionTable = dbm.getAction(actionId);
			// The id comes from the form's actionId field rather than the request parameter, and
			// new Long throws NumberFormatException if it isn't numeric.
			actionTable.setId(new Long(addActionForm.getActionId()));
			actionTable.setActionName(actionName);
			actionTable.setActionSource(addActionForm.getActionSource());
			actionTable.setActionType(addActionForm.getActionType());
			actionTable.setActionValue(sValue);
			actionTable.setActionValue2(addActionForm.getValues());
			// Boolean.valueOf makes anything but "true" (any case) false.
			actionTable.setInvokeForNewVersion(Boolean.valueOf(addActionForm.getInvokeForNewVersion()));
			dbm.changeAction(actionTable);

			request.setAttribute("auditSuccess", true);
			request.setAttribute("message", MessageHelper.getMessage("Akcja_zostala_zmieniona"));
			request.setAttribute("messageType", "success");
		}

		// The list is reloaded after the save so it shows the changed values.
		ActionsAction actionsAction = new ActionsAction();
		ArrayList<ActionTable> alActions = actionsAction.GetActions(request, documentClassId);

		// Translation runs after the save on the list fetched for display, so it doesn't reach the
		// action that was stored.
		for (ActionTable oneAction : alActions) {
			oneAction.setActionType(i18n.getString(oneAction.getActionType()));
			oneAction.setActionSource(i18n.getString(oneAction.getActionSource()));
		}

		request.setAttribute("docclassId", documentClassId);
		request.setAttribute("alActions", alActions);
		return mapping.findForward("showNewAction");
	}
}
