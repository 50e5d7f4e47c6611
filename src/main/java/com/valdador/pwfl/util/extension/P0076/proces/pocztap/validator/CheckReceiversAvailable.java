/*
 * Collects two login lists for the current correspondence and writes both to the debug log. The
 * first holds receiver logins read from the nazwisko_i_imie_login column of the receiver table,
 * whose columns are SetReceiversData.colIDs. The second holds blocked logins split from the
 * process context variable loginy_osob_blokujacych. A global error is added only when the local
 * flag showErrorMessage is set and the two lists are not both empty.
 */
package com.valdador.pwfl.util.extension.P0076.proces.pocztap.validator;

import com.talrarex.CUF.util.extension.DynamicTableFunctions;
import com.valdador.pwfl.form.stereotype.CustomValidator;
import com.valdador.pwfl.form.util.object.CustomActivityForm;
import com.valdador.pwfl.form.util.object.CustomParameter;
import com.valdador.pwfl.form.util.object.ValidationErrors;
import com.valdador.pwfl.form.validator.CustomValdadorFormValidator;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.util.extension.P0076.proces.pocztap.setters.SetReceiversData;
import com.valdador.pwfl.workflow.process.ProcessService;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@CustomValidator(
		description = "Walidator sprawdzający czy lista odbiorców jest równa liście osób, które zablokowały odbiór informacji o danej korespondencji",
		parameters = {}
		)
public class CheckReceiversAvailable implements CustomValdadorFormValidator {
	private static Logger log = LoggerFactory.getLogger(CheckReceiversAvailable.class);

        @Override
        public void validate(CustomActivityForm caf, ValidationErrors verr, CustomParameter... params) {
         
            boolean showErrorMessage = false;
            
            Map<String, String> aContextMap = caf.getVariables();
            // Copies the form's string variables into a Map<String, Object> for the table helper,
            // so the helper receives a copy rather than the form's own map.
            Map<String, Object> contextMap = new HashMap<>(aContextMap);
            
            String processId = caf.getProcessId();
            ProcessService processService = ServiceFactory.getProcessService();
	    Map<String, Object> pContextMap = processService.getProcessContext(processId);
	    String logins = (String) pContextMap.get("loginy_osob_blokujacych");
					
	    // A null variable is treated as an empty string, which gives an empty list.
	    String[] blockedReceiversLogins = StringUtils.split(StringUtils.defaultString(logins), ";");
          
            // Arrays.asList gives a fixed-size view of the split array, so nothing can be added to
            // or removed from this list.
            List<String> blockedReceiversLoginsList = Arrays.asList(blockedReceiversLogins);
          
          // Zbiór loginów odbiorców z tabeli
          Set<String> userLoginsFromTableSet = new TreeSet<String>();
          List<Map<String, String>> usersTable = DynamicTableFunctions.convertFromMapToListOfMaps(contextMap, SetReceiversData.colIDs);
            for (Map<String, String> userLogin : usersTable){
                String login = userLogin.get("nazwisko_i_imie_login");
                userLoginsFromTableSet.add(login);
            }
            
            log.debug("Odbiorcy z tabeli: {}", userLoginsFromTableSet);
            log.debug("Odbiorcy blokujący korespondencję: {}", blockedReceiversLoginsList);
            
            if(showErrorMessage == true && !(userLoginsFromTableSet.isEmpty() && blockedReceiversLoginsList.isEmpty())){
		verr.addGlobalError("Odbiorcy korespondencji zablokowali odbiór informacji o bieżącej korespondencji");
            }
        }
}
