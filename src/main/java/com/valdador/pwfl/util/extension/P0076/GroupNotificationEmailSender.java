/*
 * Builds and sends a notification e-mail whose body comes from a file template with one
 * repeated-row block for each data table given to the constructor. sendNotification reads and
 * validates the template, resolves a single recipient address, fills the row blocks and sends the
 * result with no attachments. Table n, counting from 1, fills the block between @@rows@@tab_n and
 * @@end_rows@@tab_n. Each map in that table produces one copy of the block with its @key@
 * placeholders replaced. If the recipient has substitutes, a substitute's address is used instead,
 * and addresses whose owner has switched e-mails off are skipped. getUsersByGroups is a separate
 * static helper for collecting group members.
 */
package com.valdador.pwfl.util.extension.P0076;

import com.valdador.cuf.automatictask.mail.SendMailSender;
import com.valdador.pwfl.administration.substitution.Substitution;
import com.valdador.pwfl.administration.substitution.SubstitutionService;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserFinder;
import com.valdador.pwfl.administration.user.UserSettingsService;
import com.valdador.pwfl.administration.user.exception.GroupNotFoundException;
import com.valdador.pwfl.util.FinderFactory;
import com.valdador.pwfl.util.ServiceFactory;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.mail.MessagingException;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GroupNotificationEmailSender {
	
	private static final Logger log = LoggerFactory.getLogger(GroupNotificationEmailSender.class);
	private static final String EMAILS_ON = "on";
	private static final String START_ROWS_TAG = "@@rows@@";
	private static final String END_ROWS_TAG =  "@@end_rows@@";
	/**
	 * Holds one list of row maps per table. Array index i is matched to the template tag suffix
	 * tab_(i+1).
	 */
	private List<Map<String, String>>[] msgTablesData;
	private int msgTablesAmount;
	public static final String DEF_GROUP_NAME = "UŻYTKOWNICY POWIADOMIEŃ ZBIORCZYCH";
	
	@SafeVarargs
	public GroupNotificationEmailSender(List<Map<String, String>>...msgTablesData){
		this.msgTablesData = msgTablesData;
		this.msgTablesAmount = msgTablesData.length;
	}
	
	/**
	 * The template is loaded and validated before any user lookup, so a bad template throws
	 * IOException first. When no address is found, the empty string is still passed to the mail
	 * sender.
	 */
	public void sendNotification(String emailSubject, String receiver, String templatePath) throws IOException, MessagingException{
		SendMailSender mailSender = SendMailSender.getInstance();
		log.debug("Pobieranie szablonu wiadomości e-mail z pliku {}" , templatePath);
		String contentTemplate = getEmailTemplateFromFile(templatePath);
		
		log.debug("Pobieranie adresu e-mail użytkownika {}" , receiver);
		String receiverEmail = getUserEmailByLogin(receiver);
		
		log.debug("Przetwarzanie szablonu - wstawianie wartości dla zmiennych");
		String content = replaceContentIdsByValues(contentTemplate);

		log.debug("Wysyłanie powiadomienia na adres {}", receiverEmail);
		mailSender.send(receiverEmail, emailSubject, content, new ArrayList<>());
	}

	/**
	 * Umieszcza przeznaczone dane w odpowiednie pola szablonu treści wiadomości e-mail.
	 */
	private String replaceContentIdsByValues(String contentTemplate) {		
		String updatedContent = contentTemplate;
		// Each pass replaces one table's block in the output of the previous pass, so table 1 is
		// filled before table 2's tags are located.
		for(int i=0; i<msgTablesAmount; i++){  
			updatedContent = repalceContentTableIds(msgTablesData[i], i, updatedContent);
		}
		
		return updatedContent;
	}

	private String repalceContentTableIds(List<Map<String, String>> tabData, int i, String emailContent) {
		String newEmailContent = null;
		
		String startRowVariable = START_ROWS_TAG+"tab_"+(i+1);
		String endRowVariable = END_ROWS_TAG+"tab_"+(i+1);
	
		// Keeps the text before the start tag and after the end tag. For example,
		// 'A@@rows@@tab_1<tr>@x@</tr>@@end_rows@@tab_1B' with rows [{x=1},{x=2}] becomes
		// 'A<tr>1</tr><tr>2</tr>B'.
		String startPart = StringUtils.substringBefore(emailContent, startRowVariable);
		String endPart = StringUtils.substringAfter(emailContent, endRowVariable); 
		// The text between the tags is the row template; it is copied once per map and the tags
		// themselves are dropped from the output. Without the tags it is empty.
		String row = StringUtils.defaultString(StringUtils.substringBetween(emailContent, startRowVariable, endRowVariable));
		StringBuilder sbUpdatedRows = new StringBuilder();
		
		tabData.forEach(context->{
			Set<String> keys = context.keySet();
			String updatedRow = row;
			for(String key : keys){
				// Only keys present in the map are replaced, so placeholders without a matching
				// key stay in the text. A null value becomes the text 'null' through
				// String.valueOf.
				if(StringUtils.contains(updatedRow, "@"+key+"@")){	
					updatedRow = updatedRow.replace("@"+key+"@", String.valueOf(context.get(key)));
				}
			}
			sbUpdatedRows.append(updatedRow);
		});

		newEmailContent = startPart+sbUpdatedRows.toString()+endPart;
		return newEmailContent;
	}

	/**
	 * Unions the members of every named group into one set. A user in several groups is kept once,
	 * as far as User's equals and hashCode allow. A null argument gives an empty set.
	 */
	public static synchronized Set<User> getUsersByGroups(String... groupName) throws GroupNotFoundException{
		Set<User> usersSet = new HashSet<>();
		if(groupName!=null){
			int gropusAmount = groupName.length;
			for(int i=0; i<gropusAmount; i++){
				UserFinder uf = FinderFactory.getUserFinder();
				List<User> users = uf.findByGroup(groupName[i]);
				usersSet.addAll(users);
			}
		}
		return usersSet;
	}
	
	/**
	 * Pobiera adres e-mail dla wskazanego pracownika. 
	 * Jeżeli nie istnieje wskazany adres to zwrócony zostanie pusty ciąg "".
	 */
	private String getUserEmailByLogin(String receiverLogin) {
		
		UserFinder uf = FinderFactory.getUserFinder();
		Set<String> usersEmails = new HashSet<>();
		// An unknown or inactive user yields the empty string.
		User user = uf.findByUserName(receiverLogin);

		if(user!=null && user.isActive()){
			Set<String> substitutions = getSubstitutedUserName(receiverLogin);
			// When the user has substitutes, only their addresses are collected and the user's own
			// address is ignored.
			if(substitutions.size()>0){
				substitutions.forEach(substitution -> {
					User us = uf.findByUserName(substitution);
					if(us.getEmail()!=null && !us.getEmail().isEmpty()){
						if(!isBlockedMail(substitution)){
							usersEmails.add(us.getEmail());
						}
					}
				});
			}else{
				if(user.getEmail()!=null && !user.getEmail().isEmpty()){
					if(!isBlockedMail(receiverLogin)){
						usersEmails.add(user.getEmail());
					}
				}
			}
		}
		
		if(usersEmails.isEmpty()){
			return "";
		}
		// Only one address is returned even when several substitutes qualify. Which one is
		// returned depends on HashSet iteration order.
		return usersEmails.iterator().next();
	}

	private Set<String> getSubstitutedUserName(String userId) {
	    Set<String> substitutionsSet = new HashSet<>();
	    SubstitutionService ss = ServiceFactory.getSubstitutionService();
	    List<Substitution> substitutions = ss.getSubstitutionsForSubstituted(userId);
	    
	    for(Substitution substitution : substitutions)
        {
        	User substituted = substitution.getSubstituted();
        	// Keeps only entries whose substituted user has exactly this login, then collects the
        	// substitute logins.
        	if(substituted.getUserName().equals(userId))
        	{
        		User user = substitution.getSubstitute();
        		substitutionsSet.add(user.getUserName());
        	}
        }
		return substitutionsSet;
	}
	
	private boolean isBlockedMail(String username){
		UserSettingsService uss = ServiceFactory.getUserSettingsService();
		String settings = uss.getSetting(username, UserSettingsService.UserSetting.EMAILS);
		log.debug("email settings: {}", settings);
		// E-mail counts as blocked only when a setting exists and is not 'on', ignoring case. A
		// blank or missing setting allows e-mail.
		if(!StringUtils.isBlank(settings)
				&& !settings.equalsIgnoreCase(EMAILS_ON)){
			return true;
		}
		return false;
	}
	

	/**
	 * Pobiera wzór wiadomości e-mail z pliku
	 */
	private String getEmailTemplateFromFile(String templatePath) throws IOException {
		// The file is read whole as UTF-8 and then checked in three stages. First, both tag kinds
		// must be present. Second, each kind must occur once per table. Third, each numbered tag
		// must occur exactly once.
		String fContent = FileUtils.readFileToString(new File(templatePath), "UTF-8");
		if(!(fContent.contains(START_ROWS_TAG) && fContent.contains(END_ROWS_TAG))){
			throw new IOException("Zawartość pliku nie zawiera nastepujących tagów: "+START_ROWS_TAG+", "+END_ROWS_TAG);
		}else{
			if(!(StringUtils.countMatches(fContent, START_ROWS_TAG)==msgTablesAmount && StringUtils.countMatches(fContent, END_ROWS_TAG)==msgTablesAmount)){
				throw new IOException("Zawartość pliku nie zawiera poprawnej ilości wystąpień tagów: "+START_ROWS_TAG+" lub "+END_ROWS_TAG);
			}else{
				if(!checkNumberForRows(fContent)){
					throw new IOException("Zawartość pliku nie zawiera poprawnej numeracji tagów: "+START_ROWS_TAG+" lub "+END_ROWS_TAG+". Przykład: "+START_ROWS_TAG+"tab_1 oznacza początek zapisu wierszy w tabeli 1.");
				}
			}
		}
		
		return fContent;
	}

	/**
	 * Sprawdza, czy tagi oznaczające wiersze każdej tabeli występują dokładnie raz
	 */
	private boolean checkNumberForRows(String content) {
		boolean isCorrectRowsNumber = true;
		for(int i=0; i<msgTablesAmount; i++){
			// A missing or repeated numbered start or end tag for any table makes the whole check
			// false. The loop does not stop early.
			if(!(StringUtils.countMatches(content, START_ROWS_TAG+"tab_"+(i+1))==1 && StringUtils.countMatches(content, END_ROWS_TAG+"tab_"+(i+1))==1)){
				isCorrectRowsNumber = false;
			}
		}
		return isCorrectRowsNumber;
	}

}
