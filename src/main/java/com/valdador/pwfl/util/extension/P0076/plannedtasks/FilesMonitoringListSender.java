/*
 * Moves the regular files of a monitored directory into a backup directory, then e-mails each user
 * linked to a scanning-point location the moved file names that contain that location's name.
 * setInputParameters drives the run. refactorFiles returns the moved names, and
 * getUsersEmailAdresses reads location and e-mail pairs from the database. prepareMessageToSend
 * groups the names per pair, and sendEmailMessages fills the template and sends one message per
 * group. When no file is moved, nothing is queried or sent. The send loop writes the volatile
 * progress field, and getProgress reads it.
 */
package com.valdador.pwfl.util.extension.P0076.plannedtasks;

import com.talrarex.email.MailClient;
import com.talrarex.util.scheduledTasks.AbstractAdvancedTask;
import com.talrarex.util.scheduledTasks.annotation.AdvancedTask;
import com.talrarex.util.scheduledTasks.annotation.TaskParam;
import com.valdador.cuf.mail.MailConfiguration;
import com.valdador.cuf.mail.SystemMailConfiguration;
import com.valdador.pwfl.search.sql.SQLBuilder;
import com.valdador.pwfl.search.sql.SQLFinder;
import com.valdador.pwfl.util.FinderFactory;
import com.valdador.pwfl.util.extension.P0076.model.UserFiles;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.mail.MessagingException;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.hibernate.type.StandardBasicTypes;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Zadanie przenoszące pliki z katalogu monitorowanego do katalogu kopii zapasowej
 * i wysyłające użytkownikom powiązanym z lokalizacjami punktów skanowania
 * powiadomienia e-mail z listą przetworzonych plików.
 */
public class FilesMonitoringListSender extends AbstractAdvancedTask{
	private static final Logger log = LoggerFactory.getLogger(FilesMonitoringListSender.class);
	/**
	 * These names are both the scalar aliases in the SQL query and the keys of the returned row
	 * maps, so they must match the columns selected in getUsersEmailAdresses.
	 */
	private static String NAZWA_LOKALIZACJI_PUNKTU_SKANOWANIA = "nazwa_lokalizacji";
	private static String ADRES_EMAIL = "email";
	/**
	 * Holds the fraction of prepared messages handled, from 0 to 1. It is volatile so that a
	 * reader on another thread sees the latest value from the send loop.
	 */
	private volatile double progress = 0; //zmienna używana do wyświetlania paska postępu
	
	@AdvancedTask(name = "Wysyłanie powiadomień mailowych do wybranych użytkownikow systemu z listą zeskanowanych plików.", description="Wysyłanie powiadomień mailowych do wybranych użytkownikow systemu z listą zeskanowanych plików i tworzenie ich kopii zapasowej", cancelable=false, translator=AdvancedTask.Translator.I18NCUSTOM)
	public void setInputParameters(
    		@TaskParam(name="Ścieżka do katalogu monitorowanego", description="Ścieżka do katalogu, który będzie monitorowany") final String monitPath,
    		@TaskParam(name="Ścieżka do katalogu z kopiami zapasowymi", description="Ścieżka do katalogu z kopiami zapasowymi przetworzonych plików") final String backupPath,
    		@TaskParam(name="Ścieżka do szablonu powiadomienia", description="Ścieżka do szablonu powiadomienia wysyłanego do użytkownika jako wiadomość e-mail") final String templatePath,
    		@TaskParam(name="Tytuł wiadmości e-mail", description="Tytuł wiadomości e-mail") final String subject){
		log.info("setInputParameters(monitPath={}, backupPath={})", monitPath, backupPath);	
		// The user query and the mails see only the names moved in this run, so a file left behind
		// by a failed copy is reported only in a later run that moves it.
		try{
			//Przeniesienie plików z katalogu monitorowanego do katalogu kopii zapasowej
			List<String> copiedFiles = refactorFiles(monitPath, backupPath);
			if (!copiedFiles.isEmpty()) {
				taskLog.info("Zakończono kopiowanie plików");
				//Pobranie listy użytkowników, którzy powinni otrzymać powiadomienia o przetworzonych plikach
				//Na podstawie nazw lokalizacji ustalane jest, który użytkownik otrzymuje dane pliki
				List<Map<String, Object>> dbMap = getUsersEmailAdresses();
				taskLog.info("Pobrano adresy e-mail użytkowników, do których zostanie wysłana wiadomość");
				//Wysłanie powiadomienia z listą plików
				List<UserFiles> preparedMessages = prepareMessageToSend(dbMap, copiedFiles);
				sendEmailMessages(preparedMessages, templatePath, subject);				
			} else {
				taskLog.info("Brak przetworzonych plików.");
			}
		}catch (IOException e) {
			taskLog.error("Wystąpił błąd kopiowania pliku do folderu kopii zapasowej.Sprawdź poprawność parametrów tego zadania!\n" + e.getMessage());
			log.error("Wystąpił błąd kopiowania pliku do folderu kopii zapasowej.Sprawdź poprawność parametrów tego zadania!\n" + e.getMessage());
		}
	}

	/**
	 * Sends one e-mail per prepared entry using the system mail configuration. A template or send
	 * failure for one recipient is logged and the loop continues with the next recipients.
	 */
	private void sendEmailMessages(List<UserFiles> preparedMessages, String templatePath, String subject) {
		int currentAmountOfRecipients = 0;
		int allRecipentsCount = preparedMessages.size();
		MailConfiguration cfg = SystemMailConfiguration.getInstance();
		// Built once from the system mail configuration and reused for every recipient in the
		// loop.
		MailClient senderObject = new MailClient(cfg.getUser(),cfg.getUser(),cfg.getPassword(),
        		cfg.getHost(),cfg.getHost(),cfg.getSmtpPort(),String.valueOf(cfg.isSmtpAuthEnabled()),
        		false,cfg.getSourceMail(),String.valueOf(cfg.isSslEnabled()),String.valueOf(cfg.isTlsEnabled()));  
		taskLog.info("Pobrano konfiguracje poczty systemowej");
		log.info("Pobrano konfiguracje poczty systemowej");
		for (UserFiles uf : preparedMessages) {
			try {
				sendMailToRecipient(uf, templatePath, subject, senderObject);
			} catch (IOException e) {
				taskLog.error("Wystąpił problem podczas generowania powiadomienia na podstawie szablonu: " + e.getMessage());
				log.error("Wystąpił problem podczas generowania powiadomienia na podstawie szablonu: " + e.getMessage());
			} catch (MessagingException e) {
				taskLog.error("Wystąpił problem podczas wysyłania powiadomienia na maila.\n" + e.getMessage());
				log.error("Wystąpił problem podczas wysyłania powiadomienia na maila.\n" + e.getMessage());
			}
			// The counter advances even after a failed send, so progress reaches 1 after the last
			// entry: with 4 entries it goes 0.25, 0.5, 0.75, 1. An empty list skips the loop, so
			// the division never runs with a zero count.
			currentAmountOfRecipients++;
			progress = ((double)currentAmountOfRecipients) / allRecipentsCount; //aktualizacja paska postępu
		}
		taskLog.info("Zakończono wysyłanie wiadomości. Liczba odbiorców: " + allRecipentsCount );
		log.info("Zakończono wysyłanie wiadomości. Liczba odbiorców: {} ", allRecipentsCount );
	}
	
	
	/**
	 * The body is built before sending, so a template read failure throws IOException and no send
	 * is tried for that recipient. The template file is read again for each recipient.
	 */
	private void sendMailToRecipient(UserFiles uf, String templatePath, String subject,
			MailClient senderObject) throws MessagingException, IOException {
		String recipient = uf.getEmail();
		taskLog.info("Próba wygenerowania szablonu wiadomości dla " + recipient);
		String emailContent = prepareMessage(templatePath, uf);
		taskLog.info("Generowanie szablonu zakończone sukcesem");
		taskLog.info("Próba wysłania maila do: "  + recipient);
		log.info("Próba wysłania maila do: {}", recipient);
		senderObject.sendMessage(recipient, subject, emailContent, true);
		taskLog.info("Wiadomość została wysłana do: " + recipient);
		log.info("Wiadomość została wysłana do: {}", recipient);
	}

	/**
	 * Builds one entry per database row, not per distinct user, so a user tied to two locations
	 * gets two messages. Matching is a plain substring test: location "WAR" matches both
	 * "WAR_001.pdf" and "SWARM.pdf", and a file can go to several entries. Rows with no matching
	 * file are dropped.
	 */
	private List<UserFiles> prepareMessageToSend(
			List<Map<String, Object>> usersEmailAdresses,
			List<String> copiedFiles) {
		List<UserFiles> userFilesList = new ArrayList<UserFiles>();
		for (Map<String, Object> map : usersEmailAdresses) {
			String localization = (String) map.get(NAZWA_LOKALIZACJI_PUNKTU_SKANOWANIA);
			String email = (String) map.get(ADRES_EMAIL);
			UserFiles userData = new UserFiles(); //nowy obiekt dla każdego użytkownika
			//przypisanie plików, których nazwa zawiera nazwę lokalizacji
			for(String fileName : copiedFiles){
				if (fileName.contains(localization)) {
					userData.addFileName(fileName);
				}
			}
			//Powiadomienie wysyłamy tyko do tego kto ma coś do wysłania
			if (!userData.getFilesList().isEmpty()) {
				userData.setEmail(email);
				userFilesList.add(userData);
			}
		}
		return userFilesList;
	}

	/**
	 * Returns the names of files that were copied and then deleted; files whose copy failed are
	 * left out. Only direct children of monitPath are examined, and subdirectories are skipped.
	 */
	private List<String> refactorFiles(String monitPath, String backupPath) throws IOException{
		List<String> fileNamesList = new ArrayList<String>();
		
		File monitDir =  new File(monitPath);
		File backupDir = new File(backupPath);
		// mkdir creates only the last path element. If a parent is missing, backupDir still does
		// not exist, the check below fails, and an empty list is returned.
		if (!backupDir.exists()) {
			backupDir.mkdir();
			taskLog.info("Utworzono katalog kopii zapasowej: " + backupDir.getName());
		}
		if (monitDir.isDirectory() && monitDir.exists() && backupDir.exists()) {
			File[] files = monitDir.listFiles();
			for (File file : files) {
				if(file.isFile()){ //tylko pliki kopiujemy
					// The copy comes before the delete, so a failing copy leaves the source file in
					// place; it is logged and the remaining files in the loop are still processed.
					try {
						FileUtils.copyFileToDirectory(file, backupDir);
					} catch (IOException e) {
						taskLog.error("Wystąpił błąd kopiowania pliku do folderu kopii zapasowej: " + file.getName() + "\n" + e.getMessage());
						log.error("Wystąpił błąd kopiowania pliku do folderu kopii zapasowej: " + file.getName() + "\n" + e.getMessage());
						continue;
					}
					// The name is added whatever deleteQuietly returns. A file that could not be
					// removed stays in the monitored directory and is copied again on a later run.
					FileUtils.deleteQuietly(file);//usuwnaie pliku, którego dotyczy kopiowanie
					taskLog.info("Skopiowano: " + file.getName());
					fileNamesList.add(file.getName());
				} 
			}
		}
		return fileNamesList;
	}

	/**
	 * Returns one map per location row joined to the user whose userid equals the location's
	 * login. The inner join leaves out locations without a matching user.
	 */
	private List<Map<String, Object>> getUsersEmailAdresses() {
		SQLBuilder getQueryBuilder = new SQLBuilder();
		getQueryBuilder.setQuery("select nazwa_lokalizacji, email from pm_st_lokalizacja_punktu_skanowania lps " 
				+ "join usertable ut on lps.login=ut.userid");
		
		getQueryBuilder.addScalar(NAZWA_LOKALIZACJI_PUNKTU_SKANOWANIA, StandardBasicTypes.STRING);
		getQueryBuilder.addScalar(ADRES_EMAIL, StandardBasicTypes.STRING);
		SQLFinder finder = FinderFactory.getSQLFinder();
		return finder.find(getQueryBuilder);
	}
	
	private String prepareMessage(String templatePath, UserFiles uf) throws IOException {
		String startRowVariable = "@@rows@@";
		String endRowVariable = "@@end_rows@@";
		String emailContent = getEmailTemplateFromFile(templatePath);
		String startPart = StringUtils.substringBefore(emailContent, startRowVariable);
		String endPart = StringUtils.substringAfter(emailContent, endRowVariable);
		// Empty when either marker is missing, so no file rows are added.
		String row = StringUtils.defaultString(StringUtils.substringBetween(emailContent, startRowVariable, endRowVariable));
		StringBuilder sbNewRow = new StringBuilder();
		String newEmailContent =  null;
		String newRow = row;
		//dla każdego obsłużonego pliku powielany jest wiersz szablonu
		for (String fN : uf.getFilesList()) {
			newRow = newRow.replace("@@file@@", fN); //przygotowanie nowego wiersza
			sbNewRow.append(newRow);
			// The reset is required: after one replace, newRow no longer holds @@file@@, so the
			// next file would not be substituted.
			newRow = row;//przywrócenie wzorca wiersza
		}
		newEmailContent = startPart + sbNewRow.toString() + endPart;

		return newEmailContent;
	}

	/**
	 * Reads the whole file as UTF-8; a missing or unreadable file throws IOException, which is
	 * logged per recipient.
	 */
	private String getEmailTemplateFromFile(String templatePath) throws IOException {
		return FileUtils.readFileToString(new File(templatePath), "UTF-8");
	}

	public Double getProgress() {
		return progress;
	}

}
