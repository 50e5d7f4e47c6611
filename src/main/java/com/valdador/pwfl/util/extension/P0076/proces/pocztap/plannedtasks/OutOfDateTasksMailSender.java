/*
 * A scheduled task that emails users about their overdue workflow tasks. It reads rows (activity
 * id, process id, user login, journal number) from a database view. It fills each row out with
 * fields from that activity's context and the user's email address, and drops rows with no email.
 * For every row whose user is not in an excluded group, it fills the placeholders of a template
 * file and sends the result through a MailClient built from the system mail settings. Progress is
 * updated after each row for getProgress. A failed send is logged and skipped, while any other
 * exception ends the whole run.
 */
package com.valdador.pwfl.util.extension.P0076.proces.pocztap.plannedtasks;

import com.talrarex.email.MailClient;
import com.talrarex.util.scheduledTasks.AbstractAdvancedTask;
import com.talrarex.util.scheduledTasks.annotation.AdvancedTask;
import com.talrarex.util.scheduledTasks.annotation.TaskParam;
import com.valdador.cuf.mail.MailConfiguration;
import com.valdador.cuf.mail.SystemMailConfiguration;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserService;
import com.valdador.pwfl.search.sql.SQLBuilder;
import com.valdador.pwfl.search.sql.SQLFinder;
import com.valdador.pwfl.util.FinderFactory;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.util.extension.P0076.GroupNotificationEmailSender;
import com.valdador.pwfl.util.extension.P0076.proces.pocztap.model.OutOfDateTasksDataModel;
import com.valdador.pwfl.workflow.activity.ActivityService;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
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
 * Klasa wysłająca powiadomienia o przeterminowanych zadaniach.
 */
public class OutOfDateTasksMailSender extends AbstractAdvancedTask {

	private static final Logger log = LoggerFactory.getLogger(OutOfDateTasksMailSender.class);
	private static final String VIEW_TABLE_ID = "pm_st_v_lista_przeterminowanych_zadan_kp";
	/**
	 * Volatile so that getProgress, which may run on another thread, sees updates; it holds a
	 * fraction from 0 to 1.
	 */
	private volatile double progress = 0;
	
	/**
	 * Marks the task entry point with three string parameters shown to the operator; it cannot be
	 * cancelled once started.
	 */
	@AdvancedTask(
		      name = "Wysyłanie powiadomień do użytkowników o przeterminowanych zadniach.",
		      description = "Wysyłanie powiadomień e-mail do użytkowników o przeterminowanych zadaniach w workflow, uwzględniając termin zadań utworzonych w module",
		      cancelable = false,
		      translator = AdvancedTask.Translator.I18N)
	public void sendOutOfDateTasksEmailMessage(
	      @TaskParam(name = "Temat maila", description = "Temat wiadomości e-mail") String subject,
	      @TaskParam(name = "Szablon powiadomienia", description = "Scieżka na serwerze do szablonu powiadomienia") String emailTemplatePath,
	      @TaskParam(name = "Nazwy grup, których użytkownicy będą wykluczeni", description = "Nazwy grup, których użytkownicy będą wykluczeni z otrzymywania powiadomień. Grupy można podawać po średniku.") String excludedGroups) {
		log.info("sendOutOfDateTasksEmailMessage(subject={}, emailTemplatePath={}, excludedGroups={})",subject, emailTemplatePath, excludedGroups);
		sendOutOfDateTasksNotifications(subject, emailTemplatePath, excludedGroups);
	}
	
	private void sendOutOfDateTasksNotifications(String subject,String emailTemplatePath, String excludedGroups){
		Set<OutOfDateTasksDataModel> tasksData;
		MailClient senderObject;
		int currentAmountOfRecipients = 0;
		int allRecipentsCount = 0;
		try {
			senderObject = getMailConfigurationObject();
			taskLog.info("Pobrano konfiguracje poczty");
			taskLog.info("Próba pobrania danych z widoku pm_st_v_lista_przeterminowanych_zadan_kp bazy danych i kontekstu zadań");
			tasksData = getTasksDataFromDB();
			taskLog.info("Pobieranie danych zakończone sukcesem.");
			// The set size is also the progress denominator; when it is 0 the loop never runs, so
			// no division takes place.
			allRecipentsCount = tasksData.size();
			taskLog.info("Odbiorców razem: " + allRecipentsCount);
			// StringUtils.split drops empty tokens between semicolons, so "a;;b" yields two group
			// names.
			String[] groupNames = StringUtils.split(excludedGroups, ";");
			Set<User> excludedUsers = GroupNotificationEmailSender.getUsersByGroups(groupNames);
			taskLog.info("Wykluczeni użytkownicy: " + excludedUsers);
			for(OutOfDateTasksDataModel taskData : tasksData){
				// Matched by login; excluded rows are not mailed but still advance progress.
				if(!isUserExcluded(taskData.getUserName(), excludedUsers)){
					String recipient = taskData.getEmail();
					taskLog.info("Próba wygenerowania szablonu wiadomości dla " + recipient);
					// The template file is read again for each recipient, and an IOException here
					// ends the whole run, not just this recipient.
					String emailContent = prepareEmailToSend(taskData, emailTemplatePath);
					taskLog.info("Generowanie szablonu zakończone sukcesem");
					taskLog.info("Próba wysłania szablonu wiadomości dla " + recipient);				
					try {
						senderObject.sendMessage(recipient, subject, emailContent, true);
						taskLog.info("Wiadomość została wysłana do: " + recipient);
					} catch (MessagingException e) {
						taskLog.error("Wystąpił błąd podczas wysyłania powiadomienia do: " + recipient);
						log.error("Wystąpił błąd podczas wysyłania powiadomienia do: " + recipient);
						log.error(e.getMessage(),e);
					}
				}
				currentAmountOfRecipients++;
				// Example: with 4 rows, progress is 0.75 after the third row, whether it was sent,
				// excluded or failed.
				this.progress = (double)currentAmountOfRecipients/allRecipentsCount;
			}
			taskLog.info("Zakończono wysyłanie powiadomień.");
		} catch (IOException e) {
			taskLog.error("Wystąpił błąd podczas pobierania szablonu powiadomienia.");
			log.error("Wystąpił błąd podczas pobierania szablonu powiadomienia.");
			log.error(e.getMessage(),e);
		} catch (Exception e) {
			taskLog.error("Wystąpił błąd podczas pobierania danych.");
			log.error("Wystąpił błąd podczas pobierania danych.");
			log.error(e.getMessage(),e);
		}
	}
	
	private boolean isUserExcluded(String userName, Set<User> excludedUsers) {
		for(User user : excludedUsers){
			if(StringUtils.equals(userName, user.getUserName())){
				return true;
			}
		}
		return false;
	}

	private MailClient getMailConfigurationObject(){
		MailConfiguration cfg = SystemMailConfiguration.getInstance();
		// The boolean settings are passed as strings through String.valueOf; a new client is built
		// for each run.
		MailClient senderObject = new MailClient(cfg.getUser(), cfg.getUser(), cfg.getPassword(), cfg.getHost(), 
				cfg.getHost(), cfg.getSmtpPort(), String.valueOf(cfg.isSmtpAuthEnabled()), false, cfg.getSourceMail(), 
				String.valueOf(cfg.isSslEnabled()), String.valueOf(cfg.isTlsEnabled()));
		return senderObject;
	}
	
	private String prepareEmailToSend(OutOfDateTasksDataModel taskData, String templatePath) throws IOException  {
		String emailContent = getEmailTemplateFromFile(templatePath);
		// Placeholders have the form @name@. Commons-lang StringUtils.replace leaves the text
		// unchanged when the replacement is null, so ifBlank makes a missing value remove its
		// placeholder instead of leaving it in the mail.
		emailContent = StringUtils.replace(emailContent, "@nazwa_lub_nazwisko_i_im@", ifBlank(taskData.getNazwa_lub_nazwisko_i_im()));
		emailContent = StringUtils.replace(emailContent, "@nip@", ifBlank(taskData.getNip()));
		emailContent = StringUtils.replace(emailContent, "@adres@", ifBlank(taskData.getAdres()));
		emailContent = StringUtils.replace(emailContent, "@kod_pocztowy@", ifBlank(taskData.getKod_pocztowy()));
		emailContent = StringUtils.replace(emailContent, "@miejscowosc@", ifBlank(taskData.getMiejscowosc()));
		emailContent = StringUtils.replace(emailContent, "@kraj@", ifBlank(taskData.getKraj()));
		// activityid, processtype and id_dokumentu come from the database row; the other fields
		// come from the activity context.
		emailContent = StringUtils.replace(emailContent, "@activityid@", ifBlank(taskData.getActivityid()));
        emailContent = StringUtils.replace(emailContent, "@processtype@", ifBlank(taskData.getProcesstype()));
        emailContent = StringUtils.replace(emailContent, "@id_dokumentu@", ifBlank(taskData.getId_dokumentu()));
        emailContent = StringUtils.replace(emailContent, "@typ_dokumentu@", ifBlank(taskData.getTyp_dokumentu()));
        emailContent = StringUtils.replace(emailContent, "@opis_dokumentu@", ifBlank(taskData.getOpis_dokumentu()));
		
		return emailContent;
	}
	
	private String ifBlank(String text){
		// Null, empty and whitespace-only values all become the empty string.
		if(StringUtils.isBlank(text)){
			return "";
		}
		return text;
	}
	
	private Set<OutOfDateTasksDataModel> getTasksDataFromDB(){
		Set<OutOfDateTasksDataModel> tasksData = new HashSet<OutOfDateTasksDataModel>();
		List<Map<String, Object>> queryResults = getDataFromDB();
		for(Map<String,Object> queryResult : queryResults){
			String activityId = (String) queryResult.get("activityid");
			String processId = (String) queryResult.get("processid");
			String userName = (String) queryResult.get("uzytkownik");
			String dailyNmb = (String) queryResult.get("nr_dziennika");
			// Makes one activity-context lookup per row, so the run time grows with the number of
			// overdue tasks.
			Map<String, String> dataFromContext = getDataFromContext(processId, activityId);
			OutOfDateTasksDataModel taskData = new OutOfDateTasksDataModel();
			// The processtype placeholder is filled with the process id column.
			taskData.setProcesstype(processId);
			taskData.setActivityid(activityId);
			taskData.setId_dokumentu(dailyNmb);
			taskData.setNip(dataFromContext.get("nip"));
			taskData.setAdres(dataFromContext.get("adres"));
			taskData.setKod_pocztowy(dataFromContext.get("kod_pocztowy"));
			taskData.setKraj(dataFromContext.get("kraj"));
			taskData.setMiejscowosc(dataFromContext.get("miejscowosc"));
			taskData.setNazwa_lub_nazwisko_i_im(dataFromContext.get("nazwa_lub_nazwisko_i_im"));
			taskData.setOpis_dokumentu(dataFromContext.get("opis_dokumentu"));
			taskData.setTyp_dokumentu(dataFromContext.get("typ_dokumentu"));
			taskData.setUserName(userName);
			taskData.setEmail(getUserEmail(userName));
			// Rows whose user is not found, or has no email, are dropped here and never counted as
			// recipients.
			if(taskData.getEmail() != null){
				tasksData.add(taskData);
			}
		}
		return tasksData;
	}
	
	private String getUserEmail(String userName){
		UserService us = ServiceFactory.getUserService();
		User user = us.getUser(userName);
		if(user != null){
			return user.getEmail();
		}
		return null;
	}
	
	private Map<String, String> getDataFromContext(String processId, String activityId){
		Map<String, String> contextData = new HashMap<>();
		ActivityService as = ServiceFactory.getActivityService();
		// Each value is cast to String, so a non-string context entry throws and ends the run in
		// the general catch.
		Map<String, Object> context = as.getActivityContext(processId, activityId);
		contextData.put("nip", (String) context.get("nip"));
		contextData.put("adres", (String) context.get("adres"));
		contextData.put("kod_pocztowy", (String) context.get("kod_pocztowy"));
		contextData.put("kraj", (String) context.get("kraj"));
		contextData.put("miejscowosc", (String) context.get("miejscowosc"));
		contextData.put("nazwa_lub_nazwisko_i_im", (String) context.get("nazwa_lub_nazwisko_i_im"));
		contextData.put("opis_dokumentu", (String) context.get("opis_dokumentu"));
		contextData.put("typ_dokumentu", (String) context.get("typ_dokumentu"));
		return contextData;
	}
	
	private List<Map<String, Object>> getDataFromDB() {
		String query = "SELECT "
				+ "activityid, "
				+ "processid, "
				+ "uzytkownik, "
				+ "nr_dziennika "
				+ "FROM " + VIEW_TABLE_ID;
		// Every column is declared as a string scalar, which matches the String casts in
		// getTasksDataFromDB.
		SQLBuilder getQueryBuilder = new SQLBuilder();
		getQueryBuilder.setQuery(query);
		getQueryBuilder.addScalar("activityid", StandardBasicTypes.STRING);
		getQueryBuilder.addScalar("processid", StandardBasicTypes.STRING);
		getQueryBuilder.addScalar("uzytkownik", StandardBasicTypes.STRING);
		getQueryBuilder.addScalar("nr_dziennika", StandardBasicTypes.STRING);
		SQLFinder finder = FinderFactory.getSQLFinder();
		return finder.find(getQueryBuilder);
	}
	
	private String getEmailTemplateFromFile(String templatePath) throws IOException {
		// Reads the whole file as UTF-8; a missing or unreadable path throws IOException.
		return FileUtils.readFileToString(new File(templatePath), "UTF-8");
	}
	
	@Override
	public Double getProgress() {
		// Starts at 0 for each instance and keeps its last value after the run finishes or fails.
		return this.progress;
	}
}
