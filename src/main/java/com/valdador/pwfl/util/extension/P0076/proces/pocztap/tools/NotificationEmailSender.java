/*
 * Builds and sends one notification e-mail from a stored document template. The constructor fixes
 * the template lookup key and the placeholder map. sendNotification then loads the template text,
 * looks up the recipient's address by login, substitutes each @key@ placeholder and passes the
 * result to SendMailSender with an empty attachment list. No other state is kept, so one instance
 * can send the same content to several logins in turn.
 */
package com.valdador.pwfl.util.extension.P0076.proces.pocztap.tools;

import com.talrarex.database.DocumentTemplateTable;
import com.valdador.cuf.automatictask.mail.SendMailSender;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserFinder;
import com.valdador.pwfl.archive.DocumentTemplateService;
import com.valdador.pwfl.util.FinderFactory;
import com.valdador.pwfl.util.ServiceFactory;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;

import javax.mail.MessagingException;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NotificationEmailSender {

    private static final Logger log = LoggerFactory.getLogger(NotificationEmailSender.class);	
	public static final String EMAIL_SUBJECT = "Nowe zadanie w procesie korespondencji przychodzącej";
	public static final String TEMPLATE_NAME = "powiadomienie_kp_nowe_zadanie";
	
	//nazwa szablonu dokumentu z trescia maila
	private String templatePath;		
		
	// mapa identyfikatorów do podmiany w treści
	private Map<String, String> idsToReplace; 
	
	
	public NotificationEmailSender(Map<String, String> idsToReplace, String templatePath){
		
		this.templatePath = templatePath;
		this.idsToReplace = idsToReplace;	
	}
	
	public void sendNotification(String receiver, String emailSubject) throws IOException, MessagingException {

			
			SendMailSender mailSender = SendMailSender.getInstance();

			log.debug("Pobieranie szablonu wiadomości e-mail z pliku {}", templatePath);
			// The template is read before the user lookup, so an IOException from the template
			// aborts the call before any address lookup or sending.
			String contentTemplate = getEmailTemplateFromFile(templatePath);
			
			log.debug("Pobieranie adresu e-mail użytkownika {}", receiver);
			// This is null when no user has this login, and that null is passed on to send
			// unchanged.
			String receiverEmail = getUserEmailByLogin(receiver);
			
			log.debug("Przetwarzanie szablonu - wstawianie wartości dla zmiennych {}", idsToReplace);
			String content = replaceContentIdsByValues(contentTemplate, idsToReplace);		
			
			log.debug("Wysyłanie powiadomienia na adres {}", receiverEmail);
			mailSender.send(receiverEmail, emailSubject, content, new ArrayList<>());
	}

	
	/**
	 * Metoda wykonuje podmianę identyfikatorów z idsToReplace w szablonie z contentTemplate
	 *  
	 * @param contentTemplate
	 * @param idsToReplace
	 * 
	 * @return treść z podmienionymi wartościami 
	 */
	private String replaceContentIdsByValues(String contentTemplate, Map<String, String> idsToReplace) {
		
		String content = contentTemplate;
		
		if (!idsToReplace.isEmpty()) {
			
			Set<String> keys = idsToReplace.keySet();
			
			// Keys are applied in map iteration order and values are inserted verbatim. A value
			// that itself contains @other@ is therefore replaced again only if "other" is visited
			// later. Example: {nr=12} turns "Sprawa @nr@" into "Sprawa 12". A null value leaves
			// the placeholder in place, because StringUtils.replace returns the text unchanged for
			// a null replacement.
			for(String key : keys){
				
				String value = idsToReplace.get(key);
				
				if (StringUtils.contains(content, "@" + key + "@")) {
					content =  StringUtils.replace(content, "@" + key + "@" , value);	
				}	
				
			}	
			
		}
		
		return content;
		
	}
	
	/**
	 * Metoda odczytuje zawartość szablonu z pliku text
	 * @param templateName
	 * @return
	 * @throws IOException
	 */
	private String getEmailTemplateFromFile(String templateName) throws IOException{
		
		DocumentTemplateService dts = ServiceFactory.getDocumentTemplateService();
		// The database record supplies only the file location; the body is read from that file on
		// disk as UTF-8.
		DocumentTemplateTable template = dts.getByName(templateName);
		
		return FileUtils.readFileToString(new File(template.getTemplatePath()),"UTF-8");		
	}	
	
	/**
	 * Metoda pobiera email na podstawie loginu
	 * @param sLogin
	 * @return
	 */
	private String getUserEmailByLogin(String sLogin){
		
		String userEmial = null;
		
		UserFinder userFinder = FinderFactory.getUserFinder();		
		User user = userFinder.findByUserName(sLogin);
		
		if(user != null){
			userEmial = user.getEmail();
		}		
		
		return userEmial;
		
	}
	
}
