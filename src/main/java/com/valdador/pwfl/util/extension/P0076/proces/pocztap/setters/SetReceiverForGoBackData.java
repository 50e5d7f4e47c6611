/*
 * On the "Odeślij" button, decides whether the correspondence can go back to the previous sender
 * stored in "przeslane_przez_login". It then records the current user as the new sender and
 * applies the observe option. The outcome is kept in "status_blokady" (ODBLOKOWANO or
 * ZABLOKOWANO). "lista_loginow" holds the logins that get a new task.
 */
package com.valdador.pwfl.util.extension.P0076.proces.pocztap.setters;

import com.valdador.pwfl.form.acceptance.VariablesSetter;
import com.valdador.pwfl.form.stereotype.Setter;
import com.valdador.pwfl.form.util.object.AcceptanceActivityForm;
import com.valdador.pwfl.form.util.object.CustomParameter;

import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Setter(description = "Setter ustawia login odbiorcy korespondencji po kliknieciu na przycisk Odeślij.", parameters = {})
public class SetReceiverForGoBackData implements VariablesSetter {

	private static final String TASK_ID_TO_FIND = "obsluga_korespondencji";
	private static Logger log = LoggerFactory.getLogger(SetReceiverForGoBackData.class);

	@Override
	public Map<String, Object> set(AcceptanceActivityForm acceptanceActivityForm, CustomParameter... customParameters) {

		String currentUserName = acceptanceActivityForm.getUserId();
		String currentUserFullName = SetReceiversData.getUserFullName(currentUserName);
		String processId = acceptanceActivityForm.getProcessId();
		Map<String, Object> contextMap = acceptanceActivityForm.getProcessContext();
		// This must be read before the new sender is written at the end, because the whole
		// decision concerns the previous sender.
		String login = (String) contextMap.get("przeslane_przez_login");
		// This is true when the previous sender has no open task of definition
		// obsluga_korespondencji in this process.
		boolean isUserWithoutChoosenTask = SetReceiversData.isUserWithoutTask(TASK_ID_TO_FIND, login, processId);
		boolean isReceiverBlocked = (boolean) contextMap.get("nie_informuj_mnie_o_tej");
		boolean isAddedToObserve = (boolean) contextMap.get("dodaj_do_obserwowanych");

		if (isReceiverBlocked) {
			SetReceiversData.setUserBlockedToGetTask(currentUserName, contextMap, "loginy_osob_blokujacych");
		}

		// If the user sends the task back to themselves without observing, it is always unlocked.
		// The open-task check and the block check are skipped.
		if (StringUtils.equals(login, currentUserName) && !isAddedToObserve) {
			contextMap.put("status_blokady", "ODBLOKOWANO");
			contextMap.put("uzytkownik_obslugujacy", login);
			contextMap.put("lista_loginow", login);
		} else if (isUserWithoutChoosenTask && !SetReceiversData.isUserBlockedToGetTask(login, contextMap)) {
			contextMap.put("status_blokady", "ODBLOKOWANO");
			contextMap.put("uzytkownik_obslugujacy", login);
			contextMap.put("lista_loginow", login);
			log.debug("Zadanie odeslano do uzytkownika o loginie = {}", login);
		} else {
			contextMap.put("status_blokady", "ZABLOKOWANO");
			contextMap.put("lista_loginow", "");
			log.debug("Użytkownik ["+login+"] posiada już zadanie lub ma zablokowaną korespondencję.");
		}
		// Osoba wysylająca korespondencję
		contextMap.put("przeslane_przez", currentUserFullName);
		contextMap.put("przeslane_przez_login", currentUserName);
		// Obsługa opcji obserwujących od osoby realizującej
		if (isAddedToObserve) {
			// One of the three branches above has always set the status, so get never returns null
			// here.
			if (contextMap.get("status_blokady").equals("ODBLOKOWANO")) {
				// Both users get the task. For example, previous sender "a" and current user "b"
				// give "a;b".
				contextMap.put("obserwujacy", login + ";" + currentUserName);
				contextMap.put("lista_loginow", login + ";" + currentUserName);
			} else {
				contextMap.put("obserwujacy", currentUserName);
				// When observing, the status ends up unlocked even if the previous sender was
				// refused. The observer alone receives the task.
				contextMap.put("status_blokady", "ODBLOKOWANO");
				contextMap.put("uzytkownik_obslugujacy", currentUserName);
				contextMap.put("lista_loginow", currentUserName);
			}
			SetReceiversData.insertUserLoginToObserveList(currentUserName, contextMap, "lista_obserwujacych");
		} else {
			contextMap.put("obserwujacy", "");
			SetReceiversData.findAndRemoveLoginFromValuesList(currentUserName, contextMap, "lista_obserwujacych");
		}
		// Resets the counter and flag for observers' tasks, so they start again from zero for the
		// new round.
		contextMap.put("licznik_zadan_obserwuja", 0L);
		contextMap.put("status_obserwowanych_za", "false");
		return contextMap;

	}

}
