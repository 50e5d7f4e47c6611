/*
 * Shows a confirmation that lists who will receive the correspondence before the form action goes
 * ahead. Receiver rows come from the form's dynamic table: the first parameter names the full-name
 * column and the second names the login column. Each receiver whose login appears in the process
 * context's blocked-logins list is marked. For the action "realizuj" the listed recipient is the
 * logged-in user instead. Any exception is logged and reported as a global error in place of the
 * confirmation.
 */
package com.valdador.pwfl.util.extension.P0076.proces.pocztap.validator;

import com.talrarex.CUF.util.extension.DynamicTableFunctions;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserFinder;
import com.valdador.pwfl.form.stereotype.CustomValidator;
import com.valdador.pwfl.form.util.object.CustomActivityForm;
import com.valdador.pwfl.form.util.object.CustomParameter;
import com.valdador.pwfl.form.util.object.ValidationErrors;
import com.valdador.pwfl.form.validator.CustomValdadorFormValidator;
import com.valdador.pwfl.util.FinderFactory;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.workflow.process.ProcessService;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@CustomValidator(
	    description = "Walidator potwierdzający przesłanie korespondencji do adresatów z listy",
	    parameters = {"Imiona i nazwiska odbiorców" , "Loginy odbiorców"}
		)
public class AcceptReceiversListValidator implements CustomValdadorFormValidator {
	private static Logger log = LoggerFactory.getLogger(AcceptReceiversListValidator.class);

	
	private static final String MSG_TITLE = "Lista odbiorców korespondencji";
	
	@Override
	public void validate(CustomActivityForm caf, ValidationErrors verr, CustomParameter... params) {		
		// The TreeSet sorts the display lines alphabetically and drops duplicate lines, so two
		// rows with the same name and the same blocking status appear once.
		Set<String> receivers = new TreeSet<>();
		String message = "Wiadomość zostanie wysłana do następujących osób :</br>";
		String receiversFullName = "";
		try {
			/*
			 * 0. dane wejsciowe
			 */
			String processId = caf.getProcessId();
			String actionName = caf.getActionName();
			String userName = caf.getUserId();
			
			// At least two parameters are required. With fewer, the ArrayIndexOutOfBoundsException
			// is caught below and becomes a global error.
			String fullNameColId = params[0].getId();
			String userNameColId = params[1].getId();
			String[] colIDs = {fullNameColId, userNameColId};
			
			/*
			 * 1. pobieranie listy odbiorcow
			 */
			Map<String, Object> contextMap = new HashMap<>(caf.getVariables());					
			List<Map<String, String>> receiversTable = DynamicTableFunctions.convertFromMapToListOfMaps(contextMap, colIDs);
			
			Set<String> blockedUsersList = getListFromString(processId);
			
			/*
			 * 2. wyswietlanie komunikatu ze wskazaniem tych, ktorzy zablokowali odbior
			 */
			for (Map<String, String> receiversMap : receiversTable){
				String currentUsrFullName = receiversMap.get(fullNameColId);
				String currentUsrName = receiversMap.get(userNameColId);
				
				// Rows with a blank full name are skipped even if they carry a login. Example:
				// rows (Alpha, a1) and (Beta, b2) with the blocked list "b2" give the lines
				// "Alpha" and "Beta (blokada odbioru poczty)".
				if (!StringUtils.isBlank(currentUsrFullName)){
					String addUser = "";
					if (blockedUsersList.contains(currentUsrName)){
						addUser = receiversMap.get(fullNameColId) + " (blokada odbioru poczty)";                          
					}
					else{
						addUser = receiversMap.get(fullNameColId);
					}	
					
					receivers.add(addUser);			
					
				}				
			}
			
			/*
			 * 3. w przypadku akcji "realizuj" - adresatem jest zalogowany uzytkownik
			 */
			
			if (StringUtils.equals(actionName, "realizuj")){
				// Only the logged-in user's full name is shown in this branch. A login with no
				// matching user yields an empty line.
				String fullName = getFullUserNameByLogin(userName);
				receiversFullName = receiversFullName + fullName + "</br>";				
			}
			else{
				 Iterator<String> i = receivers.iterator();
				 while(i.hasNext()){
					 receiversFullName = receiversFullName + i.next() + "</br>";
				 }
			}
			message = message + receiversFullName + "</br>Czy chcesz kontynuować?";
			
			verr.addConfirmation(MSG_TITLE, message);					
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			verr.addGlobalError("Błąd walidacji:" + e.getLocalizedMessage());
		}			
	}
	
    private static Set<String> getListFromString(String processId){
		
		ProcessService processService = ServiceFactory.getProcessService();
		Map<String, Object> processContextMap = processService.getProcessContext(processId);

		// The logins are stored as one ';'-separated string. A missing key gives null, which
		// StringUtils.split turns into null, so the set stays empty. Adjacent separators yield no
		// empty logins; for example, "a1;;b2" gives {a1, b2}.
		String blockedUsers = (String) processContextMap.get("loginy_osob_blokujacych");
		
		Set<String> loginsSet = new HashSet<String>();
		String[] loginList = StringUtils.split(blockedUsers, ";" );
		
		if (loginList != null && loginList.length > 0){
			for (String currentLogin : loginList){
				loginsSet.add(currentLogin);
			}
		}
		
		return loginsSet;
	}
	
    
	/**
	 * Metoda pobiera Imie i Nazwisko uzytkownika na podstawie loginu
	 * @param userName
	 * @return
	 */
	private String getFullUserNameByLogin(String userName){
		
		String userFullName = "";
		
		UserFinder uf = FinderFactory.getUserFinder();
		User user = uf.findByUserName(userName);
		
		if(user != null){
			userFullName = user.getFullName();
		}		
		
		return userFullName;
	}
    
}
