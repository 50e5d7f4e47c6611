/*
 * Keeps "lista_do_realizacji", the logins now handling the correspondence, in step with the button
 * the user pressed. The actions "przekaz_do_realizacji" and "realizuj" add the current user. Every
 * other action removes that user. The list is a ';'-joined string that SetReceiversData edits in
 * place in the process context.
 */
package com.valdador.pwfl.util.extension.P0076.proces.pocztap.setters;

import com.valdador.pwfl.form.acceptance.VariablesSetter;
import com.valdador.pwfl.form.stereotype.Setter;
import com.valdador.pwfl.form.util.object.AcceptanceActivityForm;
import com.valdador.pwfl.form.util.object.CustomParameter;

import java.util.Map;

import org.apache.commons.lang.StringUtils;

@Setter(description = "Setter wykorzystany w widoku zadań do realizacji.", parameters = {})
public class SetRealizationParticipiant implements VariablesSetter {	

	@Override
	public Map<String, Object> set (AcceptanceActivityForm form, CustomParameter... parameters) {

		Map<String, Object> mProcessMap = form.getProcessContext();
		String currentUserName = form.getUserId();
		String actionName = form.getActionName();
		
		// StringUtils.equals accepts null, so a form with no action name takes the removal branch
		// and does not throw.
		if(StringUtils.equals(actionName, "przekaz_do_realizacji") || StringUtils.equals(actionName, "realizuj")) {
			addUserWhoHasRealizationTask(currentUserName, mProcessMap, "lista_do_realizacji");
		}
		else {
			removeUserWhoHasRealizationTask(currentUserName, mProcessMap, "lista_do_realizacji");
		}

		// This is the same context map the form handed in, now changed in place.
		return mProcessMap;

	}

	/**
	 * Dodawanie loginu do listy użytkownikow obslugujacych korespondencje
	 * @param userName
	 * @param mProcessMap
	 * @param paramId
	 */
	private void addUserWhoHasRealizationTask(String userName, Map<String, Object> mProcessMap, String paramId) {
		// The login is merged into the list as a set, so pressing "realizuj" twice leaves a single
		// entry.
		SetReceiversData.setUserBlockedToGetTask(userName, mProcessMap, paramId);
	}
	
	/**
	 * Usuwanie loginu użytkowników obslugujacych korespondencje
	 * @param userName
	 * @param mProcessMap
	 * @param paramId
	 */
	private void removeUserWhoHasRealizationTask(String userName, Map<String, Object> mProcessMap, String paramId) {
		// Only the whole login is removed; see findAndRemoveLoginFromValuesList.
		SetReceiversData.findAndRemoveLoginFromValuesList(userName, mProcessMap, paramId);
	}
}
