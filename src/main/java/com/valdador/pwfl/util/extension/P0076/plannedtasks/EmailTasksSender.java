package com.valdador.pwfl.util.extension.P0076.plannedtasks;

import com.talrarex.email.MailClient;
import com.talrarex.util.scheduledTasks.AbstractAdvancedTask;
import com.talrarex.util.scheduledTasks.annotation.AdvancedTask;
import com.talrarex.util.scheduledTasks.annotation.TaskParam;
import com.valdador.cuf.mail.MailConfiguration;
import com.valdador.cuf.mail.SystemMailConfiguration;
import com.valdador.cuf.sql.query.DMLQuery;
import com.valdador.cuf.sql.query.ParamValue;
import com.valdador.cuf.sql.query.QueryExecutor;
import com.valdador.cuf.sql.query.type.SqlTypes;
import com.valdador.cuf.util.CufComponentFactory;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.exception.GroupNotFoundException;
import com.valdador.pwfl.search.SortDirection;
import com.valdador.pwfl.search.Sorter;
import com.valdador.pwfl.search.sql.SQLBuilder;
import com.valdador.pwfl.search.sql.SQLFinder;
import com.valdador.pwfl.util.FinderFactory;
import com.valdador.pwfl.util.extension.P0076.GroupNotificationEmailSender;
import com.valdador.pwfl.util.extension.P0076.model.UserTasks;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.mail.MessagingException;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.hibernate.type.StandardBasicTypes;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Scheduled task that mails each user the rows a stored SQL query returns for them, optionally
 * remembering what was already sent.
 */
public class EmailTasksSender extends AbstractAdvancedTask {

	/**
	 * Logger
	 */
	private static final Logger log = LoggerFactory
			.getLogger(EmailTasksSender.class);
	/**
	 * Volatile because the scheduler reads progress from another thread while the loops below
	 * update it.
	 */
	private volatile double progress = 0;
		
	/**
	 * 
	 * Metoda ta wysyła wiadomości email do wszystkich użytkowników, którzy mają
	 * zadania zwrócone przez zdefiniowane zapytanie SQL.
	 * 
	 * @param subject
	 *            temat wiadomości email
	 * @param emailTemplate
	 *            ścieżka do pliku z szablonem wiadomości na serwerze
	 * @param queryId
	 *            identyfikator zapytania
	 * @param params
	 *            lista parametrów oddzielonych przecinkami w szablonie
	 * @param isRepeatable
	 *            określa czy istnieje możliwość wysyłania repeatowalnych
	 *            wiadomości. Przy ustawieniu false wiadomości nie będą się
	 *            powtarzać
	 * @param excludedGroups
	 *            grupy wykluczone z powiadomień
	 */
	
	
	@AdvancedTask(
			name = "Wysyłanie powiadomień do użytkowników na podstawie zapytania",
			description = "Wysyłanie powiadomień na adres e-mail do użytkowników systemu "
					+ "z informacjami odnoszacymi się do zrealizowanych lub niezrealizowanych zadań",
			cancelable = false,
			translator = AdvancedTask.Translator.I18N)
	public void sendEmailMessagesWithTasks(
			
			@TaskParam(name = "Temat maila",
					description = "Temat wiadomości e-mail") 
			String subject,
			
			@TaskParam(name = "Szablon powiadomienia", 
					description = "Scieżka na serwerze do szablonu powiadomienia") 
			String emailTemplate,
			
			@TaskParam(name = "Identyfikator zapytania", 
					description = "Identyfikator zapytania do bazy danych") 
			String queryId,
			
			@TaskParam(name = "Lista parametrów edytowalnych w szablonie", 
					description = "Lista parametrów, które ulegną edycji w szablonie powiadomień (wprowadzanie po przecinku nazwy kolumn z tabeli)") 
			String params,
			
			@TaskParam(name = "Wysyłanie powiadomień już wcześniej wysłanych", 
					description = "true lub false") 
			String isRepeatable,
			
			@TaskParam(name = "Nazwy grup użytkowników wykluczonych", 
					description = "Użytkownicy tych grup nie otrzymają powiadomień (nazwy można podawać po średniku) ") 
			String excludedGroups
			) {
		
		log.info("sendEmailMessages(sSubject={}, sEmailTemplate {}, sQueryId={}, sParams={}, sRepeatable={}, excludedGroups={})",subject,emailTemplate,queryId,params,isRepeatable,excludedGroups);
		// A failed send is logged and skips only its recipient; an unreadable template or an unknown
		// excluded group fails the run.
		sendTasksNotifications(subject,emailTemplate,queryId,params,isRepeatable,excludedGroups);
		}
	

	
	/**
	 * Metoda wysyłająca powiadomienia.
	 * 
	 * @param emailSubject
	 *            temat wiadomości email
	 * @param templatePath
	 *            ścieżka do pliku z szablonem wiadomości na serwerze
	 * @param sQueryId
	 *            identyfikator zapytania
	 * @param sParams
	 *            lista parametrów oddzielonych przecinkami w szablonie
	 * @param isRepeatable
	 *            określa czy istnieje możliwość wysyłania repeatowalnych
	 *            wiadomości. Przy ustawieniu false wiadomości nie będą się
	 *            powtarzać
	 * @param excludedGroups
	 *            grupy wykluczone z powiadomień
	 */
	private void sendTasksNotifications(String emailSubject,
			String templatePath, String sQueryId, String sParams,
			String isRepeatable,String excludedGroups) {
		int currentAmountOfRecipients = 0; 
		int allRecipentsCount = 0;
	
		// Rozdzielenie sParams na kolejne elementy i umieszczenie ich w
		// tablicy parametrów. Separatorem w tej tablicy jest spacja, kropka,
		// średnik lub przecinek. Nazewnictwo parametru w szablonie: @@nazwa@@
		String[] params = sParams.split("[ \\.;,]");

		// pobranie konfiguracji poczty systemowej
		MailConfiguration cfg = SystemMailConfiguration.getInstance();

		// stworzenie obiektu sendera na podstawie konfiguracji
		MailClient senderObject = new MailClient(cfg.getUser(), cfg.getUser(),
				cfg.getPassword(), cfg.getHost(), cfg.getHost(),
				cfg.getSmtpPort(), String.valueOf(cfg.isSmtpAuthEnabled()), false,
				cfg.getSourceMail(), String.valueOf(cfg.isSslEnabled()),
				String.valueOf(cfg.isTlsEnabled()));

		taskLog.info("Pobrano konfiguracje poczty systemowej");
		log.info("Pobrano konfiguracje poczty systemowej");
		
		// pobranie z bazy danych zapytania i wyników zapytania i umieszczenie
		// ich w strukturze danych UserTasks
		List<UserTasks> dbData = getDataFromDB(sQueryId, params);
		
		log.info("Zapisano dane do listy struktur: " + UserTasks.class);
		
		try {
			// Pobranie grup do wykluczenia
			String[] groupNames = StringUtils.split(excludedGroups, ";");
			Set<User> excludedUsers = GroupNotificationEmailSender.getUsersByGroups(groupNames);
			taskLog.info("Wykluczeni użytkownicy: " + excludedUsers);
			
			
			// Both checks use contains, so a value holding both words runs both loops and mails
			// everyone twice; a value holding neither sends nothing.
			if(isRepeatable.toLowerCase().contains("false")) {
				// This filters the task lists in place before the loop, so users left with no new
				// tasks are skipped below.
				allRecipentsCount = checkPreviousSentTasks(dbData);
				
				for (UserTasks singleMail : dbData) {
					if (!singleMail.getData().isEmpty()) {
						
						//jeżeli user podlega wykluczeniu, to nie wysyłamy maila ani nie zapisujemy stanu wysyłki
						if (!isUserExcluded(singleMail.getUserName(), excludedUsers)) {
							
							try {
								sendMailToRecipient(singleMail, templatePath, params, emailSubject, senderObject);
								// The sent state is saved only after the mail goes out, so a failed
								// send leaves those tasks to be retried on the next run.
								saveSentMessagesState(singleMail.getQueryId(), singleMail.getData());
							} catch (MessagingException e) {
								taskLog.debug(e.getMessage());
								log.error(e.getMessage(), e);
							}
	
						}
						// Excluded users still count toward progress, so progress reaches 1.0 when
						// the loop ends.
						currentAmountOfRecipients++;
						// With 3 recipients left after filtering, progress moves 0.33, 0.67, 1.0;
						// it is never divided by zero because the loop only enters when a
						// recipient exists.
						progress = (double)currentAmountOfRecipients/allRecipentsCount;
					}
				}	
			}

			// In this mode nothing is stored as sent, so the same tasks go out again on every run.
			if (isRepeatable.toLowerCase().contains("true")) {
				allRecipentsCount = dbData.size();
				
				for (UserTasks singleMail : dbData) {
					if (!isUserExcluded(singleMail.getUserName(), excludedUsers)) {
						try {
							sendMailToRecipient(singleMail, templatePath, params, emailSubject, senderObject);
						} catch (MessagingException e) {
							taskLog.debug(e.getMessage());
							log.error(e.getMessage(), e);
						}
					}
					currentAmountOfRecipients++;
					// With an empty result the loop never runs, so the zero size is never used as
					// a divisor.
					progress = (double)currentAmountOfRecipients/allRecipentsCount;			
				}
			}
			taskLog.info("Zakończono wysyłanie wiadomości. Liczba odbiorców: " + allRecipentsCount);
			log.info("Zakończono wysyłanie wiadomości. Liczba odbiorców: {} ",allRecipentsCount);
			
		} catch (IOException e) {
			// A template that cannot be read stops the whole loop and fails the run; a failed send
			// skips only its own recipient.
			taskLog.debug(e.getMessage());
			log.error(e.getMessage(), e);
			throw new IllegalStateException(e.getMessage(), e);
		} catch (GroupNotFoundException gnfe) {
			taskLog.debug(gnfe.getMessage());
			log.error(gnfe.getMessage(), gnfe);
			throw new IllegalStateException(gnfe.getMessage(), gnfe);
		}

	}
	
	/**
	 * Metoda sprawdza czy nazwa użytkownika znajduje się na liście użytkowników wykluczonych
	 * @param userName
	 * @param excludedUsers
	 * @return
	 */
	private boolean isUserExcluded(String userName, Set<User> excludedUsers ){	
		// Linear scan by user name; a null name matches only a user whose name is also null.
		for (User user : excludedUsers) {
			if (StringUtils.equals(userName, user.getUserName())) {
				return true;
			}
		}
		return false;
	}	

	/**
	 * Metoda wysyła wiadomość email dla pojedynczego odbiorcy.
	 * 
	 * @param singleMail
	 *            struktura z wiadomością dla jednego użytkownika
	 * @param templatePath
	 *            ścieżka do pliku z szablonem wiadomości na serwerze
	 * @param params
	 *            tablica nazw parametrów podstawianych w szablonie
	 * @param emailSubject
	 *            temat wiadomości email
	 * @param senderObject
	 *            obiekt odpowiedzialny za wysłanie wiadomości
	 * @throws IOException
	 * @throws MessagingException
	 */
	private void sendMailToRecipient(UserTasks singleMail,
			String templatePath, String[] params, String emailSubject,
			MailClient senderObject) throws IOException, MessagingException {
		String recipient = singleMail.getEmail();
		taskLog.info("Próba wygenerowania szablonu wiadomości dla " + recipient);
		log.info("Próba wygenerowania szablonu wiadomości dla {}", recipient);
		// Tworzenie treści wiadomości email z szablonu oraz bazy danych
		String emailContent = prepareEmailToSend(singleMail, templatePath,
				params);
		taskLog.info("Generowanie szablonu zakończone sukcesem");
		log.info("Generowanie szablonu zakończone sukcesem");
		taskLog.info("Próba wysłania maila do: " + recipient);
		log.info("Próba wysłania maila do: {}", recipient);
		
		// wysłanie wiadomości
		senderObject.sendMessage(recipient, emailSubject, emailContent, true);
		taskLog.info("Wiadomość została wysłana do: " + recipient);
		log.info("Wiadomość została wysłana do: {}", recipient);
		
		// This counts tasks after the already-sent filter, not the raw query rows.
		int msgAmount = singleMail.getData().size();
		taskLog.info("Ilość wysłanych zadań do  " + recipient+ " : " + msgAmount);
		log.info("Ilość wysłanych zadań: {}", msgAmount);
	}

	/**
	 * Metoda usuwa z danych zadania, które zostały już wcześniej wysłane.
	 * 
	 * Za jego pomocą filtrowane są wiadomości, które zostały już wysłane, aby
	 * nie wysyłać ich ponownie.
	 * 
	 * @param data
	 *            lista wiadomości do skontrolowania
	 * @return allRecipientsCounter liczba odbiorców z zadaniami do wysłania
	 */
	private int checkPreviousSentTasks(List<UserTasks> data) {
		int allRecipientsCounter = 0;
		
		// Loads every stored pair at once; each task is then checked against the full list, so the
		// cost grows with the history table.
		List<Map<String, Object>> sentTasks = getTasksAlreadySent();

		taskLog.info("Pobrano dane dotyczace już wysłanych zadań");
		log.info("Pobrano dane dotyczace już wysłanych zadań");
		// porównanie zadań z zadaniami już wysłanymi oraz usunięcie zadań,
		// które już zostały wysłane
		for (UserTasks singleMail : data) {
			long currentQueryId = singleMail.getQueryId();
			List<Map<String, Object>> tasksList = singleMail.getData();
			List<Map<String, Object>> newTasksList = new ArrayList<Map<String, Object>>();
			for (Map<String, Object> currentTask : tasksList) {

				// Assumes the query's id column was mapped to BigInteger; any other type makes
				// this cast throw ClassCastException.
				long task = ((BigInteger) currentTask.get("taskid")).longValue();


				if (!isTaskAlreadySent(sentTasks, task, currentQueryId)) {
					newTasksList.add(currentTask);
				}
			}

			// Replaces the list on the caller's object, so later steps see only the tasks that are
			// not yet sent.
			singleMail.setData(newTasksList);
		}
		
		for (UserTasks singleMail : data) {
			  if(singleMail.getData().isEmpty()==false) {
				  allRecipientsCounter++;
			  }
		  }

		return allRecipientsCounter;
	}

	/**
	 * Metoda sprawdza czy zadanie o podanym id i dla zapytania o danym id
	 * zostało wysłane.
	 * 
	 * @param sentTasks
	 *            lista wszystkich wysłanych zadań
	 * @param task
	 *            id zadania do sprawdzenia
	 * @param currentQueryId
	 *            id aktualnego zapytania
	 * @return isTaskAlreadySent jeśli task był wysyłany wartość true
	 */
	private boolean isTaskAlreadySent(List<Map<String, Object>> sentTasks,
			long task, long currentQueryId) {
		boolean isTaskAlreadySent = false;

		for (Map<String, Object> sentTask : sentTasks) {
			long taskToCheck = ((BigInteger) sentTask.get("taskid")).longValue();
			long queryToCheck = ((BigInteger) sentTask.get("queryid")).longValue();

			// A task counts as sent only for the same query, so one task can still be mailed once
			// by each stored query.
			if (taskToCheck == task && queryToCheck == currentQueryId) {
				isTaskAlreadySent = true;
				break;
			}
		}
		
		return isTaskAlreadySent;
	}

	/**
	 * Metoda zapisuje zadania, które zostały wysłane, do bazy danych.
	 * 
	 * Tworzony jest {@link DMLQuery}, który wykonuje prosty insert w
	 * celu umieszczenia wysłanego zadania w bazie danych.
	 * 
	 * @param queryIdToSave
	 *            id zapytania dla którego wkładamy zadanie do bazy danych
	 * @param tasks
	 *            lista wysłanych zadań
	 * @return insertedCount liczba zapisanych wyników do bazy danych
	 */
	private int saveSentMessagesState(long queryIdToSave,
			List<Map<String, Object>> tasks) {
		int insertedCount = 0;

		for (Map<String, Object> task : tasks) {

			BigInteger bigTaskId = (BigInteger) task.get("taskid");
			long taskId = bigTaskId.longValue();

			// Each task is inserted with its own statement; a duplicate pair is inserted again
			// unless the table rejects it.
			DMLQuery saveSentTaskBuilder = new DMLQuery();
			saveSentTaskBuilder.setQuery("INSERT INTO pm_cust_tasks_sent (taskid, queryid) "
					+ "VALUES (:taskid,:queryid)");
			saveSentTaskBuilder.addParameter(new ParamValue("taskid", taskId, SqlTypes.LONG));
			saveSentTaskBuilder.addParameter(new ParamValue("queryid", queryIdToSave, SqlTypes.LONG));

			QueryExecutor executor = CufComponentFactory.getQueryExecutor();
			insertedCount += executor.executeUpdate(saveSentTaskBuilder);

		}
		return insertedCount;
	}

	/**
	 * Metoda pobiera z bazy danych wszystkie zapisane, już wysłane zadania
	 * (pary taskid, queryid).
	 * 
	 * @return result lista wysłanych zadań
	 */

	private List<Map<String, Object>> getTasksAlreadySent() {
		String query = "SELECT taskid, queryid FROM pm_cust_tasks_sent";
		SQLBuilder getSentTasksbuilder = new SQLBuilder(query);
		// The types are fixed to BIG_INTEGER so the BigInteger casts in isTaskAlreadySent hold.
		getSentTasksbuilder.addScalar("taskid", StandardBasicTypes.BIG_INTEGER);
		getSentTasksbuilder.addScalar("queryid", StandardBasicTypes.BIG_INTEGER);
		SQLFinder finder = FinderFactory.getSQLFinder();

		List<Map<String, Object>> result = finder.find(getSentTasksbuilder);

		return result;
	}

	/**
	 * Metoda pobiera dane z bazy danych.
	 * 
	 * Odczytuje zapytanie SQL o podanym identyfikatorze, wykonuje je i grupuje
	 * wyniki według użytkowników.
	 * 
	 * @param queryId
	 *            identyfikator zapytania, w którym zdefiniowany jest SQL
	 * @param params
	 *            nazwy kolumn przepisywanych do danych użytkownika
	 * @return lista danych użytkowników, którzy mają zadania
	 */
	private List<UserTasks> getDataFromDB(String queryId,String[] params) {

		
		SQLBuilder getQueryBuilder = new SQLBuilder(); 
		getQueryBuilder.setQuery("SELECT id, query FROM pm_cust_queries WHERE queryid=:queryid");
		getQueryBuilder.setParameter("queryid", queryId);
		getQueryBuilder.addScalar("id", StandardBasicTypes.BIG_INTEGER);
		getQueryBuilder.addScalar("query", StandardBasicTypes.STRING);
		
		SQLFinder finder = FinderFactory.getSQLFinder();
		
		log.info("Próba odczytu zapytania dla parametru {}", queryId);
		taskLog.info("Próba odczytu zapytania dla parametru: " + queryId);
		List<Map<String, Object>> queryResults = finder.find(getQueryBuilder);
		
		// Throws IndexOutOfBoundsException when no query has this id; when several match, only the
		// first is used.
		Map<String, Object> queryFromDB = queryResults.get(0);
		long currentQueryId = ((BigInteger) queryFromDB.get("id")).longValue();
		String queryToExecute = (String) queryFromDB.get("query");
		
		log.info("Pobrano zapytanie {} o id {}",queryToExecute, currentQueryId);
		
		//Szukam zadań na podstawie kwerendy zdefiniowanej w bazie danych
		
		
		SQLBuilder executeQueryBuilder = new SQLBuilder(queryToExecute);
		// The stored query must return a userid column for this sort and for the user matching
		// below.
		executeQueryBuilder.addSorter(new Sorter("userid", SortDirection.ASC));
		List<Map<String, Object>> dbData = finder.find(executeQueryBuilder);
		
		List<UserTasks> dataToSend = new ArrayList<UserTasks>();
		// Rows whose userid matches no system user are dropped silently; the loop is users times
		// rows.
		List<User> users = FinderFactory.getUserFinder().getAll(new String[0]);
		for(User user : users) {
			UserTasks taksData = new UserTasks();
			for(Map<String,Object> table : dbData){
				// Compares the user name with userid using equals, so a non-string userid never
				// matches.
				if(user.getUserName().equals(table.get("userid"))){
					Map<String,Object> toAdd = new HashMap<String, Object>();
					// Only the listed columns are copied; names that are empty after splitting
					// simply find no key.
					for(String p : params){
						if(table.containsKey(p)){
							toAdd.put(p, table.get(p));
						}
					}
					// The query's id column becomes taskid; the already-sent check and the insert
					// both depend on this key.
					toAdd.put("taskid", table.get("id"));
					taksData.insertData(toAdd);
				}
			}
				
			taksData.setEmail(user.getEmail());
			taksData.setUserName(user.getUserName());
			taksData.setQueryId(currentQueryId);
			
			// Users with no matching rows are left out, so every list returned holds at least one
			// task.
			if(!taksData.getData().isEmpty()){				
				dataToSend.add(taksData);
			}
		}
		
		return dataToSend;
	}

	/**
	 * metoda pobiera szablon ze wskazanego przez użytkownika pliku i zwraca go
	 * jako typ String
	 * 
	 * @param templatePath
	 *            ścieżka do pliku z szablonem wiadomości na serwerze
	 * @return zwrócony string z pliku
	 * @throws IOException
	 */
	private String getEmailTemplateFromFile(String templatePath) throws IOException {
		// The template is read from disk for every recipient and must be UTF-8.
		return FileUtils.readFileToString(new File(templatePath), "UTF-8");
	}

	/**
	 * Metoda tworzy treść wiadomości email na podstawie szablonu i danych z
	 * bazy danych odpowiadających użytkownikowi.
	 * 
	 * Metoda zwraca treść, w formie stringa, do wysłania w wiadomości email.
	 * 
	 * @param singleEmailData
	 *            dane użytkownika z bazy
	 * @param templatePath
	 *            ścieżka do pliku z szablonem
	 * @param params
	 *            tablica przechowująca parametry
	 * @return newEmailContent
	 * @throws IOException
	 */
	private String prepareEmailToSend(UserTasks singleEmailData, String templatePath,String[] params) throws IOException {
		
				
		/**
		 * Markery używane do wyodrębniania wiersza z danymi zadań
		 */
		String startRowVariable = "@@rows@@";
		String endRowVariable = "@@end_rows@@";		
		
		String emailContent = getEmailTemplateFromFile(templatePath);
		
		// Without the start marker the whole template becomes startPart, and endPart and row are
		// taken the same way from the end marker.
		String startPart = StringUtils.substringBefore(emailContent,startRowVariable);
		String endPart = StringUtils.substringAfter(emailContent,endRowVariable);
		// Empty when either marker is missing, so no task rows are added to the message.
		String row = StringUtils.defaultString(StringUtils.substringBetween(emailContent, startRowVariable,endRowVariable));
		StringBuilder sbNewRow = new StringBuilder();
		String newEmailContent = null;
		String newRow = row;
		
		List<Map<String, Object>> data = singleEmailData.getData();
		
		//Tworzenie treści wiadomości email 


		for(Map<String, Object> d : data) {
			for(String p : params) {
				if(d.containsKey(p)){
					String checkContent =  String.valueOf(d.get(p));
				
					// This compares references, not text, so a null value still prints as the text
					// "null".
					if (checkContent=="null"){
						// Header and footer placeholders are filled from the first row that has
						// the column, because later replaces find nothing left.
						startPart = startPart.replace("@@"+p+"@@", "");
						endPart = endPart.replace("@@"+p+"@@", "");
						newRow = newRow.replace("@@"+p+"@@", "");
					}else{
						startPart = startPart.replace("@@"+p+"@@", String.valueOf(d.get(p)));
						endPart = endPart.replace("@@"+p+"@@", String.valueOf(d.get(p)));
						newRow = newRow.replace("@@"+p+"@@", String.valueOf(d.get(p)));
					}					
				}
			}
			
			sbNewRow.append(newRow);
			// Resetting to the raw row template lets each task fill its own copy of the row.
			newRow = row;

			
		}

		newEmailContent = startPart + sbNewRow.toString() + endPart;
		return newEmailContent;

	}
	
	
	 
	public Double getProgress() {
		return progress;
	}

	

}
