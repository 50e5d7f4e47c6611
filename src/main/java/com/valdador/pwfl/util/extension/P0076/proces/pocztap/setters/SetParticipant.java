/*
 * Keeps the participant list "uczestnik_procesu" in step with the observe checkbox when the user
 * takes up the task. A user who ticked "dodaj_do_obserwowanych" is taken off the list, and any
 * other user is added to it. Both static helpers hand the work to SetReceiversData, which keeps
 * the list as logins joined by ';'.
 */
package com.valdador.pwfl.util.extension.P0076.proces.pocztap.setters;

import com.valdador.pwfl.form.acceptance.VariablesSetter;
import com.valdador.pwfl.form.stereotype.Setter;
import com.valdador.pwfl.form.util.object.AcceptanceActivityForm;
import com.valdador.pwfl.form.util.object.CustomParameter;

import java.util.Map;

/**
 * 
 *         Klasa używana przy ustawieniu danych po kliknięciu na przycisk
 *         "Realizuj" 
 */
@Setter(description = "Setter ustawia login uzytkownika ktory realizuje zadanie.", parameters = {})
public class SetParticipant implements VariablesSetter {

	@Override
	public Map<String, Object> set(AcceptanceActivityForm acceptanceActivityForm, CustomParameter... customParameters) {
		
		Map<String, Object> mProcessMap = acceptanceActivityForm.getProcessContext();
		String currentUserName = acceptanceActivityForm.getUserId();
		// The cast unboxes a Boolean, so if the flag is missing from the context this throws
		// NullPointerException.
		boolean isAddedToObserve = (boolean) mProcessMap.get("dodaj_do_obserwowanych");
		
		if(isAddedToObserve) {
			removeFromParticipantList(currentUserName, mProcessMap, "uczestnik_procesu");
		}
		else {
			addToParticipantList(currentUserName, mProcessMap, "uczestnik_procesu");
		}

		return mProcessMap;

	}
	
	// Methods section
	/**
	 * Dodawanie loginu do listy uczestników procesu (zwiazanych z wysłaniem korespondecji)
	 * @param userName
	 * @param mProcessMap
	 * @param paramId
	 */
	public static void addToParticipantList(String userName, Map<String, Object> mProcessMap, String paramId) {
		// The list is rebuilt through a HashSet, so a login that is already there is not added
		// twice. Entry order may change: adding "a" to "a;b" still gives two entries.
		SetReceiversData.setUserBlockedToGetTask(userName, mProcessMap, paramId);
	 }
	
	public static void removeFromParticipantList(String userName, Map<String, Object> mProcessMap, String paramId) {
		// Only an entry equal to the whole login is removed. For example, removing "c" from
		// "a;b;c" gives "a;b;" and leaves "cc" untouched.
		SetReceiversData.findAndRemoveLoginFromValuesList(userName, mProcessMap, paramId);
	 }
	// End methods section

}
