package com.valdador.pwfl.util.extension.P0076.proces.pocztap.setters;

import com.talrarex.CUF.util.extension.DynamicTableFunctions;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserFinder;
import com.valdador.pwfl.archive.DocumentFinder;
import com.valdador.pwfl.archive.DocumentService;
import com.valdador.pwfl.archive.WfDocument;
import com.valdador.pwfl.archive.WfFile;
import com.valdador.pwfl.form.acceptance.VariablesSetter;
import com.valdador.pwfl.form.stereotype.Setter;
import com.valdador.pwfl.form.util.object.AcceptanceActivityForm;
import com.valdador.pwfl.form.util.object.CustomParameter;
import com.valdador.pwfl.util.FinderFactory;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.workflow.activity.Activity;
import com.valdador.pwfl.workflow.activity.ActivityFinder;
import com.valdador.pwfl.workflow.activity.ActivityService;
import com.valdador.pwfl.workflow.activity.ActivityState;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Klasa używana przy ustawieniu danych po kliknięciu na przycisk "Zatwierdź"
 * zarówno przez osobę, która rozpoczęła korespondencję oraz przy realizacji
 * (nadpisywanie)
 */

@Setter(description = "Setter ustawia loginy odbiorców korespondencji oraz licznik zadan do utworzenia.", parameters = {})
public class SetReceiversData implements VariablesSetter {

	// Static variables section
	public static final String[] colIDs = new String[] { "nazwisko_i_imie", "nazwisko_i_imie_login", "status_wyslania" };
	private static final String TASK_ID_TO_FIND = "obsluga_korespondencji";
	private static final String FIRST_TASK = "rejestracja_koresponden";
	public static final String SEPARATOR = ";";

	// Looked up once when the class loads and shared by all the static helpers.
	private static final UserFinder userFinder = FinderFactory.getUserFinder();

	private static Logger log = LoggerFactory.getLogger(SetReceiversData.class);
	// End static variables section

	@Override
	public Map<String, Object> set(AcceptanceActivityForm acceptanceActivityForm, CustomParameter... customParameters) {

		log.debug("***SetReceiversData***");

		String processId, activityId, actionName, userName, userFullName;
		processId = acceptanceActivityForm.getProcessId();
		activityId = acceptanceActivityForm.getActivityId();
		actionName = acceptanceActivityForm.getActionName();
		userName = acceptanceActivityForm.getUserId();
		userFullName = getUserFullName(userName);

		// Zachowywanie loginów użytkowników
		StringBuilder logins = new StringBuilder();
		StringBuilder receivers = new StringBuilder();
		Map<String, String> conditions = new HashMap<String, String>();
		Map<String, String> toUpdate = new HashMap<String, String>();

		Map<String, Object> contextMap = acceptanceActivityForm.getProcessContext();
		
		// Unboxing cast: NullPointerException if the variable is absent.
		boolean isReceiverBlocked = (boolean) contextMap.get("nie_informuj_mnie_o_tej");

		if (isReceiverBlocked) {
			setUserBlockedToGetTask(userName, contextMap, "loginy_osob_blokujacych");
		}

		// Jezeli uzytkownik zadecyduje o obserwowaniu to jest dodawany do listy
		// obserwujacych
		boolean isAddedToObserve = (boolean) contextMap.get("dodaj_do_obserwowanych");

		if (isAddedToObserve) {
			// When observing, the sender gets a task too, and is placed first in the login list.
			logins.append(userName).append(SEPARATOR);
			insertUserLoginToObserveList(userName, contextMap, "lista_obserwujacych");
		} else {
			findAndRemoveLoginFromValuesList(userName, contextMap, "lista_obserwujacych");
		}

		// Each row of the dynamic table is one chosen recipient; each row gets its own status.
		List<Map<String, String>> usersDataTable = DynamicTableFunctions.convertFromMapToListOfMaps(contextMap, colIDs);
		for (Map<String, String> userData : usersDataTable) {
			String login = (String) userData.get("nazwisko_i_imie_login");
			conditions.put(colIDs[1], login);
			// Pierwsza osoba podaje listę odbiorców, więc samego siebie nie sprawdzamy
			// Każda inna osoba wysyła dokument do osób z listy, lecz ktoś może mieć
			// zablokowaną liste osób, które mają prawo do otrzymywania informacji o
			// korespondencji
			// Podobnie musimy zabezpieczyć sie w tym pierwszym kroku wysyłania
			if (!isFirstTask(processId, activityId, FIRST_TASK)
					&& (!StringUtils.equals(login, userName) || isInChoosenList(login, contextMap, "lista_obserwujacych")
							|| isInChoosenList(login, contextMap, "lista_do_realizacji")
							|| isUserBlockedToGetTask(login, contextMap))
					&& (!isUserWithoutTask(TASK_ID_TO_FIND, login, processId)
							|| isUserBlockedToGetTask(login, contextMap))) {
				// Odbiorca ma juz otwarte zadanie lub zablokowal otrzymywanie korespondencji
				toUpdate.put(colIDs[2], "NIEWYSŁANO");
			} else {
				logins.append(login).append(SEPARATOR);
				toUpdate.put(colIDs[2], "WYSŁANO");
			}
			receivers.append(login).append(SEPARATOR);
			Map<String, Object> tableContext = DynamicTableFunctions.updateRecordsAllConditions(contextMap, colIDs,
					conditions, toUpdate);
			contextMap.putAll(tableContext);
		}

		boolean isRealizationTask = isRealizationTask(actionName);
		if (isRealizationTask && !isAddedToObserve && !containsLogin(logins.toString(), userName)) {
			logins.append(userName).append(";");
		}

		// If no recipient qualified, approval is locked with the status ZABLOKOWANO and
		// "lista_loginow" is left as it was.
		if (StringUtils.isBlank(logins.toString())) {
			// Jezeli nie zaznaczono żadnych odbiorców lub odbiorcy maja juz zadania to
			// zostaje zablokowane zatwierdzenie (ustawiamy status na zablokowane)
			contextMap.put("status_blokady", "ZABLOKOWANO");
			log.debug("Nie wybrano odbiorców lub wybrani odbiorcy mają już zadanie.");
		} else {
			contextMap.put("status_blokady", "ODBLOKOWANO");
			contextMap.put("lista_loginow", deleteLastCharIfSeparator(logins.toString(), SEPARATOR));
		}
		log.debug((String) contextMap.get("status_blokady"));
		// Informacje o osobie wysylającej korespondecje
		contextMap.put("przeslane_przez", userFullName);
		contextMap.put("przeslane_przez_login", userName);

		// Zerowanie licznika i statusu utworzonych zadan
		contextMap.put("licznik_utworzonych_zad", 0L);
		contextMap.put("status_utworzonych_zada", "false");
		log.debug("Loginy uzytkownikow, dla ktorych zostana utworzone zadania = {}",
				deleteLastCharIfSeparator(logins.toString(), SEPARATOR));
		// Kopiowanie dokumentow do odbiorcow
		rewriteDocumentsToReceivers(processId, activityId, userName, deleteLastCharIfSeparator(receivers.toString(), SEPARATOR));
		return contextMap;

	}
	// Methods section
	/**
	 * Whether the login stands whole in the list of logins joined by the separator, so "ann" is
	 * not found in "anna;b". A null list throws NullPointerException.
	 */
	public static boolean containsLogin(String logins, String login) {
		return (SEPARATOR + logins.concat(SEPARATOR)).contains(SEPARATOR + login + SEPARATOR);
	}

	/**
	 * Metoda zwraca informacje o tym, czy dany login znajduje sie w wybranej liście
	 * @param userName
	 * @param contextMap
	 * @param param - nazwa pola, z którym ma sprawdzić
	 * @return
	 */
	public static boolean isInChoosenList(String userName, Map<String, Object> contextMap, String param) {
		boolean isInObserveList;
		String observeList = (String) contextMap.get(param);
		isInObserveList = false;
		// Whole logins only. It throws NullPointerException if the field is missing.
		if (containsLogin(observeList, userName)) {
			isInObserveList = true;
		}

		return isInObserveList;
	}

	/**
	 * Sprawdza, czy zadanie o podanym id ma definicje o szukanym id.
	 * 
	 * @param processId
	 * @param activityId
	 * @param activityDefIdToSearch
	 * 
	 * @return
	 */
	private boolean isFirstTask(String processId, String activityId, String activityDefIdToSearch) {
		ActivityService activityService = ServiceFactory.getActivityService();
		// Throws NullPointerException if the activity is not found.
		Activity activity = activityService.getActivity(processId, activityId, new String[] { "process" });

		String activityDefId = activity.getActivityDefinitionId();

		if (StringUtils.equals(activityDefIdToSearch, activityDefId)) {
			return true;
		}
		return false;

	}
	
	/**
	 * Zapisywanie dokumentów do zadań odbiorców.
	 * @param processId
	 * @param activityId
	 * @param currentUser
	 * @param receivers
	 */
	private void rewriteDocumentsToReceivers(String processId, String activityId, String currentUser, String receivers) {

		DocumentService documentService = ServiceFactory.getDocumentService();
		DocumentFinder documentFinder = FinderFactory.getDocumentFinder();
		ActivityFinder activityFinder = FinderFactory.getActivityFinder();

		String[] logins = StringUtils.split(receivers, SEPARATOR);
		List<Activity> activities;
		// Pobranie dokumentów z aktualnego zadania
		List<WfDocument> documents = documentFinder.getDocumentsFromActivity(processId, activityId, new String[] {});
		// Copying happens only when the current task has documents and there is at least one
		// receiver.
		if (documents.size() > 0 && logins.length > 0) {
			for (String receiver : logins) {
				if (!StringUtils.equals(currentUser, receiver)) {
					activities = activityFinder.findActivitiesAssignedToUserFromProcess(receiver, processId,
							new String[] { "assignments", "process" });
					for (Activity activity : activities) {
						if (ActivityState.isOpen(activity.getState())) {
							// The result of this call is discarded.
							activityFinder.getActivity(processId, activity.getActivityId(), new String[] {});
							for (WfDocument document : documents) {
								long documentId = document.getId();
								long documentClassId = document.getDocumentClassId();
								WfDocument wfDocument = documentFinder.getDocument(documentId, documentClassId);
								WfFile wfFile = wfDocument.getFile();
								String userName = wfFile.getUploader();
								// The document is attached in the name of its original uploader,
								// not the current user.
								documentService.attachDocumentToProcess(wfDocument, userName, processId,
										activity.getActivityId());
							}
						}
					}
				}
			}
		}
	}
	
	/**
	 * Wyszukiwanie oraz usuwanie loginu z wybranej listy loginów
	 * @param userName - login, który ma zostać usunięty z listy
	 * @param mProcessMap
	 * @param paramId - nazwa pola, w którym będzie wyszukiwać loginu
	 */
	public static void findAndRemoveLoginFromValuesList(String userName, Map<String, Object> mProcessMap, String paramId) {
		String logins = (String) mProcessMap.get(paramId);
		// First tries the whole entry "login;" so the separator goes with it. If nothing changed, a
		// last entry equal to the login is removed. Logins that contain it stay whole. Example:
		// "a;b" removing b gives "a;".
		String tempLogins = logins == null ? null : StringUtils.removeStart(
				StringUtils.replace(SEPARATOR + logins, SEPARATOR + userName + SEPARATOR, SEPARATOR), SEPARATOR);
		if (StringUtils.equals(logins, tempLogins) && StringUtils.endsWith(SEPARATOR + logins, SEPARATOR + userName)) {
			tempLogins = StringUtils.removeEnd(logins, userName);
		}
		logins = tempLogins;
		mProcessMap.put(paramId, logins);
	}
	
	/**
	 * Metoda zwraca imie i nazwisko osoby
	 * @param userName
	 * @return
	 */
	public static String getUserFullName(String userName) {

		String userFullName = "";

		// An unknown user gives "" instead of null.
		User user = userFinder.findByUserName(userName, new String[0]);
		if (user != null) {
			userFullName = user.getFullName();
		}

		return userFullName;
	}
	
	/**
	 * Sprawdza, czy użytkownik nie ma w procesie otwartego zadania o podanej
	 * definicji.
	 * @param activityDefIdToFind - Id zadania, w jakim może być korespondencja
	 * @param userName
	 * @param processId
	 * @return
	 */
	public static synchronized boolean isUserWithoutTask(String activityDefIdToFind, String userName, String processId) {

		boolean isUserWithoutChoosenTask = true;

		ActivityFinder finderFactory = FinderFactory.getActivityFinder();
		List<Activity> activities = finderFactory.findActivitiesAssignedToUserFromProcess(userName, processId,
				new String[0]);

		for (Activity currentActivity : activities) {
			String activityDefId = currentActivity.getActivityDefinitionId();
			ActivityState activityState = currentActivity.getState();
			// The flag only ever goes from true to false, so one open task with that definition is
			// enough.
			if (StringUtils.equals(activityDefId, activityDefIdToFind) && ActivityState.isOpen(activityState)) {
				isUserWithoutChoosenTask = false;
			}
		}

		return isUserWithoutChoosenTask;
	}
	
	/**
	 * Dodawanie loginu do listy użytkownikow
	 * @param login
	 * @param mProcessMap
	 * @param paramId
	 */
	public static void setUserBlockedToGetTask(String login, Map<String, Object> mProcessMap, String paramId) {
		changeLoginsListInContext(login, mProcessMap, paramId);

	}
	
	/**
	 * Dodawanie loginu do listy obserwujacych
	 * @param login
	 * @param mProcessMap
	 * @param paramId
	 */
	public static void insertUserLoginToObserveList(String login, Map<String, Object> mProcessMap, String paramId) {
		changeLoginsListInContext(login, mProcessMap, paramId);

	}
	
	/**
	 * Metoda dodaje login do listy użytkownikow zapisanej w podanym polu kontekstu
	 * @param login
	 * @param contextMap
	 * @param paramId
	 */
	private static void changeLoginsListInContext(String login, Map<String, Object> contextMap, String paramId) {

		Set<String> loginsSet = new HashSet<String>();
		StringBuffer sb = new StringBuffer();
		String logins = (String) contextMap.get(paramId);
		// Throws NullPointerException when the field is missing, since StringBuilder needs
		// non-null text.
		logins = deleteLastCharIfSeparator(logins, SEPARATOR);
		String[] loginList = StringUtils.split(logins, SEPARATOR);
		if (loginList != null && loginList.length > 0) {
			for (String currentLogin : loginList) {
				loginsSet.add(currentLogin);
			}
		}
		// The HashSet drops duplicates but gives no fixed order. Example: "b;a" plus "a" may come
		// out as "a;b".
		loginsSet.add(login);

		// Tworzenie listy
		for (String currentLogin : loginsSet) {
			sb.append(currentLogin);
			sb.append(SEPARATOR);
		}

		logins = sb.toString();
		logins = deleteLastCharIfSeparator(logins, SEPARATOR);

		contextMap.put(paramId, logins);

	}
	
	/**
	 * Sprawdza, czy użytkownika ma zablokowane kolejne otrzymywanie korespondencji.
	 * @param login
	 * @param mProcessMap
	 * @return
	 */
	public static synchronized boolean isUserBlockedToGetTask(String login, Map<String, Object> mProcessMap) {

		boolean isBlocked = false;

		String logins = (String) mProcessMap.get("loginy_osob_blokujacych");
		
		String[] loginList = StringUtils.split(logins, SEPARATOR);

		if (loginList != null && loginList.length > 0) {
			for (String currentLogin : loginList) {
				// This is an exact match, as in isInChoosenList.
				if (StringUtils.equals(currentLogin, login)) {
					isBlocked = true;
				}
			}
		}
		return isBlocked;
	}
	
	/**
	 * Metoda usuwa ostatni znak, jezeli równa się separatorowi
	 * @param textToModify
	 * @param character
	 * @return
	 */
	public static String deleteLastCharIfSeparator(String textToModify, String character) {
		// Usuwanie separatora, który jest ostatnim znakiem
		StringBuilder sb = new StringBuilder(textToModify);
		if (sb.toString().endsWith(character)) {
			sb.deleteCharAt(sb.length() - 1);
		}
		return sb.toString();
	}
	/**
	 * Sprawdza, czy aktualnie sprawdzane zadanie jest realizacja czy nie
	 * @param actionName
	 * @return
	 */
	public static boolean isRealizationTask(String actionName) {
		// Throws NullPointerException when actionName is null, unlike the StringUtils check in
		// SetRealizationParticipiant.
		if(actionName.equals("przekaz_do_realizacji") || actionName.equals("realizuj")) {
			return true;
		}
		return false;
	}
	
	// End methods section

} // End class
