package com.valdador.pwfl.util.extension.P0076.proces.pocztap.setters;

import com.valdador.pwfl.form.acceptance.VariablesSetter;
import com.valdador.pwfl.form.stereotype.Setter;
import com.valdador.pwfl.form.util.object.AcceptanceActivityForm;
import com.valdador.pwfl.form.util.object.CustomParameter;

import java.util.Map;

/**
 * 
 *         Klasa używana przy ustawieniu danych po kliknięciu na przycisk
 *         "Zatwierdź" zarówno przez osobę, która rozpoczęła korespondencję oraz
 *         przy realizacji (nadpisywanie)
 */
@Setter(description = "Setter ustawia login uzytkownika jako zablokowany do odbioru korespondencji.", parameters = {})
public class SetBlockedUserAfterConfirmation implements VariablesSetter {

	@Override
	public Map<String, Object> set(AcceptanceActivityForm acceptanceActivityForm, CustomParameter... customParameters) {
		
		Map<String, Object> mProcessMap = acceptanceActivityForm.getProcessContext();
		String currentUserName = acceptanceActivityForm.getUserId();
		// Unboxing cast: throws NullPointerException if the variable is absent or null, and
		// ClassCastException if it is not a Boolean.
		boolean isReceiverBlocked = (boolean) mProcessMap.get("nie_informuj_mnie_o_tej");
		
		if(isReceiverBlocked) {
			// Adds the login only once; the list is rebuilt as a set joined with ";", so its order
			// is not kept.
			addToBlocketUserList(currentUserName, mProcessMap, "loginy_osob_blokujacych");
		}
		
		// Returns the same context map it was given, with the list field possibly rewritten.
		return mProcessMap;

	}
	
	// Methods section

	/**
	 * Dodawanie loginu do listy zablokowanych użytkowników
	 * @param userName
	 * @param mProcessMap
	 * @param paramId
	 */
	private void addToBlocketUserList(String userName, Map<String, Object> mProcessMap, String paramId) {
		SetReceiversData.setUserBlockedToGetTask(userName, mProcessMap, paramId);
	 }
	
	// End methods section

}
