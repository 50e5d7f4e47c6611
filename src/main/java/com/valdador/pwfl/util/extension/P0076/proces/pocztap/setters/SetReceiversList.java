/*
 * Builds "lista_loginow" from the dynamic table of chosen recipients and marks each row WYSŁANO or
 * NIEWYSŁANO. The only recipient left out is the sender, matched by login or by full name. Blocked
 * users and users with open tasks are not checked here.
 */
package com.valdador.pwfl.util.extension.P0076.proces.pocztap.setters;

import com.talrarex.CUF.util.extension.DynamicTableFunctions;
import com.valdador.pwfl.form.acceptance.VariablesSetter;
import com.valdador.pwfl.form.stereotype.Setter;
import com.valdador.pwfl.form.util.object.AcceptanceActivityForm;
import com.valdador.pwfl.form.util.object.CustomParameter;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Klasa używana przy ustawieniu danych po kliknięciu na przycisk "Zatwierdź"
 * zarówno przez osobę, która rozpoczęła korespondencję oraz przy realizacji
 * (nadpisywanie)
 */

@Setter(description = "Setter ustawia listę odbiorców korespondencji w postaci loginów", parameters = {})
public class SetReceiversList implements VariablesSetter {

	private static Logger log = LoggerFactory.getLogger(SetReceiversList.class);

	// Code elsewhere uses these by index: 0 is the name, 1 is the login and 2 is the status
	// column.
	public static final String[] colIDs = new String[] { "nazwisko_i_imie", "nazwisko_i_imie_login", "status_wyslania" };

	@Override
	public Map<String, Object> set(AcceptanceActivityForm form, CustomParameter... parameters) {

		log.debug("*** SetReceiversList ***");

		String userName, userFullName;

		userName = form.getUserId();
		userFullName = SetReceiversData.getUserFullName(userName);

		// Zachowywanie loginów użytkowników
		StringBuilder logins = new StringBuilder();
		Map<String, Object> contextMap = form.getProcessContext();
		Map<String, String> toUpdate = new HashMap<String, String>();

		List<Map<String, String>> usersDataTable = DynamicTableFunctions.convertFromMapToListOfMaps(contextMap, colIDs);
		for (Map<String, String> userData : usersDataTable) {
			String login = (String) userData.get("nazwisko_i_imie_login");
			String user = (String) userData.get("nazwisko_i_imie");
			// A new map is made for each row, so the update touches only rows that match both the
			// name and the login.
			Map<String, String> conditions = new HashMap<String, String>();
			conditions.put(colIDs[0], user);
			conditions.put(colIDs[1], login);
			/** Zabezpieczenie przed wyboram osoby wysylajacej korespondencje */
			if (!StringUtils.equals(userName, login) && !StringUtils.equals(userFullName, user)) {
				logins.append(login).append(";");
				// toUpdate is shared by all rows, but its single key is overwritten on every pass.
				toUpdate.put(colIDs[2], "WYSŁANO");
			} else {
				toUpdate.put(colIDs[2], "NIEWYSŁANO");
			}
			Map<String, Object> tableContext = DynamicTableFunctions.updateRecordsAllConditions(contextMap, colIDs,
					conditions, toUpdate);
			// Each update is merged back into the context, so the next update call works from a
			// table that already holds the earlier statuses.
			contextMap.putAll(tableContext);
		}
		// Usuwanie separatora, który jest ostatnim znakiem
		if (logins.toString().endsWith(";")) {
			// This drops the trailing separator, so "a;b;" becomes "a;b". If no row qualified, the
			// list stays "".
			logins.deleteCharAt(logins.length() - 1);
		}
		// Przekazanie loginów użytkowników, dla których mają być utworzone zadania
		contextMap.put("lista_loginow", logins.toString());
		log.debug("Loginy uzytkownikow, dla ktorych zostana utworzone zadania = {}", logins.toString());
		return contextMap;

	}

}
