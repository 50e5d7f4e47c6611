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
@Setter(description = "Setter ustawia status obserwacji korespondencji.", parameters = {})
public class SetObserveStateAfterConfirmation implements VariablesSetter {

	@Override
	public Map<String, Object> set(AcceptanceActivityForm acceptanceActivityForm, CustomParameter... customParameters) {
		
		Map<String, Object> mProcessMap = acceptanceActivityForm.getProcessContext();
		String currentUserName = acceptanceActivityForm.getUserId();
		String userFullName = SetReceiversData.getUserFullName(currentUserName);
		// Unboxing cast: a missing or null variable throws NullPointerException before any change
		// is made.
		boolean isAddedToObserve = (boolean) mProcessMap.get("dodaj_do_obserwowanych");
		
		if(isAddedToObserve) {
			SetReceiversData.insertUserLoginToObserveList(currentUserName, mProcessMap, "lista_obserwujacych");
			// Observing and being a process participant are kept exclusive: the login leaves
			// "uczestnik_procesu" when it joins the observer list.
			SetReceiversData.findAndRemoveLoginFromValuesList(currentUserName, mProcessMap, "uczestnik_procesu");
			// Informacje o osobie wysylającej korespondecje
			mProcessMap.put("przeslane_przez", userFullName);
			mProcessMap.put("przeslane_przez_login", currentUserName);
			// Overwrites the recipient list with this login alone, and resets the created-task
			// counter and status for the next round.
			mProcessMap.put("lista_loginow", currentUserName);
			mProcessMap.put("licznik_utworzonych_zad", 0L);
			mProcessMap.put("status_utworzonych_zada", "false");
		}
		else {
			// Only the whole login is removed; a longer login that contains it stays.
			SetReceiversData.findAndRemoveLoginFromValuesList(currentUserName, mProcessMap, "lista_obserwujacych");
		}

		return mProcessMap;

	}

}
