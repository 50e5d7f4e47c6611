package com.valdador.pwfl.util.extension.P0076.proces.pocztap.automatic;

import com.talrarex.CUF.util.extension.DynamicTableFunctions;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserFinder;
import com.valdador.pwfl.util.FinderFactory;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.util.extension.P0076.proces.pocztap.setters.SetParticipant;
import com.valdador.pwfl.util.extension.P0076.proces.pocztap.setters.SetReceiversData;
import com.valdador.pwfl.workflow.process.ProcessService;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.enhydra.shark.api.internal.toolagent.AppParameter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Tool-agent step that picks the next receiver from a semicolon list, updates the process context
 * for them and advances a loop counter until every receiver has been served.
 */
public class Controller {
	// STALE
	public static final String[] colIDs = {"nazwisko_i_imie", "nazwisko_i_imie_login", "status_wyslania"};
	public static final ProcessService processService = ServiceFactory.getProcessService();
	
	// LOGGERY	
	private static Logger log = LoggerFactory.getLogger(Controller.class);
	
	/**
	 * counterParam holds a Long index into the receiver list and is written back incremented;
	 * createParam becomes "true" once the index reaches the list length.
	 */
	public static void execute(AppParameter counterParam, AppParameter createParam, AppParameter processid, AppParameter activityid, AppParameter logins) throws Exception {

		Long counter = (Long) counterParam.the_value;
		String processId = (String) processid.the_value;
		String receivers = (String) logins.the_value;
		// An empty logins value still yields one element (an empty login), so the loop always runs
		// at least once.
		String[] listOfReceivers = receivers.split(";");
		
		// Liczba zadań do utworzenia
		Long maxTasksToCreate = Long.valueOf(listOfReceivers.length);				
		
		// Login kolejnego uzytkownika, dla ktorego nalezy stworzyc zadanie
		String currentLogin = listOfReceivers[counter.intValue()];		
		
		// Wyciagam ProcessContext
		Map<String, Object> contextMap = processService.getProcessContext(processId);
		
		// Wstawiam w ProcessContext aktualnego prowadzacego
		contextMap.put("uzytkownik_obslugujacy", currentLogin);
		
		String actionName = (String) contextMap.get("Action");
		String sender = (String) contextMap.get("przeslane_przez_login");
		// This flag only decides whether the sender is removed from the participants when they
		// receive the task themselves.
		boolean isRealizationTask = SetReceiversData.isRealizationTask(actionName);	
			
		// W przypadku, gdy uzytkownik realizuje i jet oraz jednoczesnie jest wlascicielem procesu
		boolean isAddedToObserve = (Boolean) contextMap.get("dodaj_do_obserwowanych");
		// The unboxing above throws NullPointerException when "dodaj_do_obserwowanych" is missing
		// from the context.
		if(StringUtils.equals(sender, currentLogin)) {
			if(isAddedToObserve) {
				contextMap.put("dodaj_do_obserwowanych", true);		
			}
			if(isRealizationTask) {
				SetParticipant.removeFromParticipantList(currentLogin, contextMap, "uczestnik_procesu");
			}			
		}
		// W przypadku, gdy uzytkownik realizuje i nie jest wlascicielem procesu		
		else {
			// Any receiver other than the sender always clears the observe flag and is added to
			// the participants.
			contextMap.put("dodaj_do_obserwowanych", false);
			SetParticipant.addToParticipantList(currentLogin, contextMap, "uczestnik_procesu");
		}
		
		// Ustawiam flage "nie_informuj_mnie_o_tej" na false
		contextMap.put("nie_informuj_mnie_o_tej", false);		
		
		log.info("Login uzytkownika, ktory otrzyma zadanie: {}" , currentLogin);
		
		// Usuwam uzytkownika z listy odbiorcow
		removeCurrentUserFromReceiversTable(currentLogin, contextMap);
		log.info("Użytkownik <{}> został usunięty z tabeli odbiorców korespondencji." , currentLogin);
		
		// Zapis zmian w ProcessContext
		if (contextMap != null) {
			// The context is read, changed and written back whole, so changes made to it elsewhere
			// in between are overwritten.
			processService.setProcessContext(processId, contextMap);
			log.info("Wprowadzono zmiany w ProcessContext dla zmiennej [uzytkownik_obslugujacy] na formularzu");
		}
		
		counter = Long.valueOf(counter +1);
		counterParam.the_value = counter;
		
		// Sprawdzam, czy licznik takwosci zadan osiagnal maksymalna liczbe stworzen do utowrzenia
		if (Long.compare(counter.longValue(), maxTasksToCreate.longValue()) == 0) {
			createParam.the_value = "true";
		}
	}
	
	/*
	 * Usuwam z tabeli odbiorcow, usera ktory realizuje zadanie
	 * 
	 * @param userName - nazwa uzytkownika, ktory realizuje zadanie	 
	 * @param pContextMap - ProcessContext
	 */
	public static void removeCurrentUserFromReceiversTable(String userName, Map<String, Object> pContextMap) {
		
		// Czyszcze tabele
		pContextMap.put(colIDs[0], "");
		pContextMap.put(colIDs[1], "");
		pContextMap.put(colIDs[2], "");
		
		// Pobieram liste odbiorcow z tabeli
		String[] allReceivers = StringUtils.split((String) pContextMap.get("lista_odbiorcow"), ";");
		String allUsersWhoGetTask = (String) pContextMap.get("lista_loginow");
		
		// A null or empty "lista_odbiorcow" gives an empty array, which leaves the table cleared.
		for (String receiver : allReceivers) {
			
			// Zawartosc wierszu dla tabeli dynamicznej odbiorcow
			if (!StringUtils.equals(userName, receiver) && getUserFullName(receiver) != null) {
				
				Map<String, String> toAdd = new HashMap<String, String>();
				toAdd.put(colIDs[0], getUserFullName(receiver));
				toAdd.put(colIDs[1], receiver);				
				// Only a whole login in the list counts as sent; a null "lista_loginow" throws here.
				if (SetReceiversData.containsLogin(allUsersWhoGetTask, receiver)){
					toAdd.put(colIDs[2], "WYSŁANO");
				} else {
					toAdd.put(colIDs[2], "NIEWYSŁANO");
				}
				
				// Each row is added to the current context columns, so rows keep the order of
				// "lista_odbiorcow".
				pContextMap.putAll(DynamicTableFunctions.addRecords(pContextMap, colIDs, toAdd));
			}
		}
	}
	
	/**
	 * Zwraca dla podanego loginu, pelna nazwe uzytkownika.
	 * 
	 * @param userName - login uzytkownika
	 * @return String - pelna nazwa uzytkownika lub null
	 */
	private static String getUserFullName(String userName) {
		UserFinder uf = FinderFactory.getUserFinder();
		User user = uf.findByUserName(userName, new String[0]);
		if (user != null){
			return user.getFullName();
		}
		return null;
	}
}
