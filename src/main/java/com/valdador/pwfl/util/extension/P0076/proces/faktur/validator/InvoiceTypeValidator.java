/*
 * Checks that the chosen invoice type agrees with its kind, and that any change of type goes
 * through the zmien_rodzaj_faktury action. validate compares the form's kind with the kind looked
 * up by getCurrentInvoiceType. It then compares the form's type with the type stored in the
 * process context under identyfikator_typu_fakt, choosing the outcome by action name. Only the
 * first matching branch runs, so at most one set of messages is added. Exceptions are logged and
 * rethrown.
 */
package com.valdador.pwfl.util.extension.P0076.proces.faktur.validator;

import com.valdador.pwfl.form.stereotype.CustomValidator;
import com.valdador.pwfl.form.util.object.CustomActivityForm;
import com.valdador.pwfl.form.util.object.CustomParameter;
import com.valdador.pwfl.form.util.object.ValidationErrors;
import com.valdador.pwfl.form.validator.CustomValdadorFormValidator;
import com.valdador.pwfl.search.sql.SQLBuilder;
import com.valdador.pwfl.search.sql.SQLFinder;
import com.valdador.pwfl.util.FinderFactory;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.workflow.process.ProcessService;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.hibernate.type.StandardBasicTypes;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@CustomValidator(description="Blokowanie przekierowania do tego samego typu.",
		parameters={"Typ faktury","Rodzaj faktury"})
public class InvoiceTypeValidator implements CustomValdadorFormValidator {
	private static final Logger log = LoggerFactory.getLogger(InvoiceTypeValidator.class);

	@SuppressWarnings("unchecked")
	@Override
	public void validate(CustomActivityForm form, ValidationErrors errors, CustomParameter... parameters) {
		
		ProcessService ps = ServiceFactory.getProcessService();
		
		try {
			String actionName = form.getActionName();
			String invoiceTypeValue = parameters[0].getValue();
			String invoiceTypeId = parameters[0].getId();
			String formInvoiceTextTypeId = parameters[1].getId();
			String formInvoiceTextTypeValue = parameters[1].getValue();
			String processId = form.getProcessId();
			
			// This reads the process's stored context, separate from the form variables, so the
			// previously saved type can be compared with the one on the form.
			Map<String,Object> processContext = ps.getProcessContext(processId);
			String processInvoiceTypeValue = (String) processContext.get("identyfikator_typu_fakt");
			
			// The kind on the form must equal the kind mapped from the chosen type; when the
			// lookup finds no row it returns null, and any non-null kind then fails here.
			if (!StringUtils.equals(formInvoiceTextTypeValue, getCurrentInvoiceType(invoiceTypeValue))){
				errors.addGlobalError("<b>Typ faktury</b> nie jest zgodny z rodzajem faktury. Proszę skorzystać z pola <b>Rodzaj faktury</b>.");
				errors.addFormFieldError(invoiceTypeId, "Pole jest nieprawidłowe.");
			}else if (StringUtils.equals(actionName, "zmien_rodzaj_faktury") &&
					StringUtils.equals(invoiceTypeValue,processInvoiceTypeValue)){
				// The change action was chosen but the type equals the stored one, so nothing
				// changed and the action is refused.
				errors.addGlobalError("Nie zmieniono <b>Rodzaju faktury</b>. Proszę wybrać inny rodzaj faktury.");
				errors.addFormFieldError(formInvoiceTextTypeId, "Proszę wybrać inny rodzaj faktury.");
			}else if (!StringUtils.equals(actionName, "zmien_rodzaj_faktury") && 
					!StringUtils.equals(invoiceTypeValue,processInvoiceTypeValue)){
				// Without the change action the type differs from the stored one, so the messages
				// suggest the kind mapped from the stored type instead.
				String correctInvoiceType = getCurrentInvoiceType(processInvoiceTypeValue);
				errors.addGlobalError("Zmieniono <b>Rodzaj faktury</b> na inny. Proszę wybrać przycisk <b>Zmień rodzaj faktury</b> lub wybrać <b>Rodzaj faktury</b>="+correctInvoiceType+".");
				errors.addFormFieldError(formInvoiceTextTypeId, "Proszę zmienić rodzaj fatury na <b>"+correctInvoiceType+"</b>.");
			}else if (StringUtils.equals(actionName, "zmien_rodzaj_faktury") ){
				// The change action with a new type passes the earlier checks and only asks for
				// confirmation. Without the action and with an unchanged type, no branch matches
				// and nothing is added.
				errors.addConfirmation("Zmiana rodzaju faktury","UWAGA! Za chwilę nastąpi zmiana rodzaju faktury.<br>Czy kontynuować?");
			}
			
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			throw e;
		}
	}



	// Maps an invoice type to its kind with a parameterized query on pm_st_rodzaj_faktury. It
	// returns the first row's rodzaj_faktury, or null when no row matches; if several rows match,
	// their returned order decides.
	private String getCurrentInvoiceType(String invoiceTypeValue) {
		String query = "select rodzaj_faktury from pm_st_rodzaj_faktury where typ_faktury =:typ_faktury";
		SQLBuilder builder = new SQLBuilder(query);
		builder.addScalar("rodzaj_faktury", StandardBasicTypes.STRING);
		Map<String,Object> condition = new HashMap<String,Object>();
		condition.put("typ_faktury", invoiceTypeValue);
		builder.setParameters(condition);
		SQLFinder finder = FinderFactory.getSQLFinder();
		List<Map<String,Object>> listOfMaps = finder.find(builder);
		if (listOfMaps.size()>0){
			String result = (String) listOfMaps.get(0).get("rodzaj_faktury");
			return result;
		}else{
			return null;
		}
	}
}
