/*
 * Rejects returning the task to the login stored in the form variable przeslane_przez_login when
 * that login is in the process's blocked-logins list. The blocked list is read from the stored
 * process context, not from the form's variables, so it reflects the persisted state.
 */
package com.valdador.pwfl.util.extension.P0076.proces.pocztap.validator;

import com.valdador.pwfl.form.stereotype.CustomValidator;
import com.valdador.pwfl.form.util.object.CustomActivityForm;
import com.valdador.pwfl.form.util.object.CustomParameter;
import com.valdador.pwfl.form.util.object.ValidationErrors;
import com.valdador.pwfl.form.validator.CustomValdadorFormValidator;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.workflow.process.ProcessService;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@CustomValidator(
		description = "Walidator sprawdzający odbiorca może otrzymać zadanie.",
		parameters = {}
				)
public class CheckReceiverAvailableGoBack implements CustomValdadorFormValidator {
	
	private static Logger log = LoggerFactory.getLogger(CheckReceiverAvailableGoBack.class);
	
	@Override
	public void validate(CustomActivityForm caf, ValidationErrors verr, CustomParameter... params) {
				
		Map<String, String> aContextMap = caf.getVariables();			
		String receiver = aContextMap.get("przeslane_przez_login");
		
		String processId = caf.getProcessId();
		ProcessService processService = ServiceFactory.getProcessService();
	    Map<String, Object> pContextMap = processService.getProcessContext(processId);
	    String logins = (String) pContextMap.get("loginy_osob_blokujacych");
					
		// When the context variable is null it is treated as an empty string; an empty string
		// gives an empty set.
		String[] blockedReceiversLogins = StringUtils.split(StringUtils.defaultString(logins), ";");
		
		List<String> blockedReceiversLoginsList = Arrays.asList(blockedReceiversLogins);
		//set zawierajacy loginy blokujacych
		Set<String> blockedReceiversLoginsSet = new TreeSet<String>(blockedReceiversLoginsList);
		
		log.debug("Loginy osób, które zablokowały korespondencję = {}", blockedReceiversLoginsSet);

		// Matching is exact and case-sensitive, because TreeSet compares strings by natural order.
		// The string is split only on ';', so a login written with surrounding spaces keeps them
		// and would not match.
		if (blockedReceiversLoginsSet.contains(new String(receiver))){
			verr.addGlobalError("Odbiorca korespondencji zablokował odbiór informacji o bieżącej korespondencji");
		}
	}
	
	
}
