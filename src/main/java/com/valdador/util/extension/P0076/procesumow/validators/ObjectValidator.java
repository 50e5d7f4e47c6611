/*
 * Checks conditionally required form fields described by ObjectValidatorDef entries. An entry
 * applies only when both its process definition list and its activity definition list contain the
 * form's IDs. It then requires its fields unconditionally when it has no trigger field. Otherwise
 * it requires them only when the trigger field equals the configured value, or differs from it in
 * not-equals mode. checkValuesAreCorrect reports each present but blank field and sets the shared
 * static result, which the synchronized entry point resets and returns, empty when nothing failed.
 */
package com.valdador.util.extension.P0076.procesumow.validators;

import com.valdador.pwfl.form.util.object.CustomActivityForm;
import com.valdador.pwfl.form.util.object.ValidationErrors;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class ObjectValidator {
	
	/**
	 * Static and shared by all callers; accessed only while holding the class lock.
	 */
	private static String result;
	private static Logger log = Logger.getLogger(ObjectValidator.class);
	
	/**
	 * Runs only the first entry whose validator name matches, and returns true when it found no
	 * blank required field. It returns false when no name matches, a field failed, or an exception
	 * turned the result into the error message.
	 */
	public static boolean valideateRequirment(List<ObjectValidatorDef> objectList, CustomActivityForm customActivityForm, ValidationErrors validationErrors, String sValidatrorName) {
		
		boolean result = false;
		for(ObjectValidatorDef inLoop : objectList) {
			if(inLoop.getsValidatorName().equals(sValidatrorName)) {
				List<ObjectValidatorDef> newObjectList = new ArrayList<ObjectValidatorDef>();
				newObjectList.add(inLoop);
				String sResult = valideateRequirment(newObjectList, customActivityForm, validationErrors);
				if(sResult.isEmpty()){
					result = true;
				}
				break;
			}
		}
		return result;
	}

	public static synchronized String valideateRequirment(List<ObjectValidatorDef> objectList, CustomActivityForm customActivityForm, ValidationErrors validationErrors) {

		try {
			result = "";
			String sResult = "";

			Map<String,String> formValues = customActivityForm.getVariables();
			for(ObjectValidatorDef inLoop : objectList) {

				if(Arrays.asList(inLoop.getsProcessDefIds()).contains(customActivityForm.getProcessDefId()) && Arrays.asList(inLoop.getsActivityDefIds()).contains(customActivityForm.getActivityDefId())){

					String sFieldId = inLoop.getsFieldId();
					String sValueId = inLoop.getsFieldValue();

					if(sFieldId.isEmpty()) {
						checkValuesAreCorrect(inLoop.getRequirmentFiledNames(), customActivityForm, validationErrors, sResult, null);
					} else {
						// The trigger value is compared exactly, without trimming. A trigger field
						// absent from the form only logs a warning and skips the entry.
						if (formValues.get(sFieldId)==null) {
							log.warn("Zmienna o id " + sFieldId + " nie występuje na formularzu");
						} else if (inLoop.isEquals() && formValues.get(sFieldId).equals(sValueId)) {
							checkValuesAreCorrect(inLoop.getRequirmentFiledNames(), customActivityForm, validationErrors, sResult, inLoop);
						} else if (!inLoop.isEquals() && !formValues.get(sFieldId).equals(sValueId)) {
							checkValuesAreCorrect(inLoop.getRequirmentFiledNames(), customActivityForm, validationErrors, sResult, inLoop);
						}
					}
				}
			}
			return result;
		} catch (Exception ex) {
			log.error("Wystąpił błąd walidacji: ");
			log.error(ex.getMessage());
			return "Błąd walidacji formularza";
		}
	}
	
	public static synchronized void checkValuesAreCorrect(String[] requiredFieldNames, CustomActivityForm customActivityForm, ValidationErrors validationErrors, String sResult, ObjectValidatorDef objectValidatroDef) {

		Map<String,String> formValues = customActivityForm.getVariables();
		String sIsEqualsDesc = " różnej od ";
		if(objectValidatroDef != null && objectValidatroDef.isEquals()) {
			sIsEqualsDesc = " równej ";
		}

		for(String sFieldId : requiredFieldNames) {
			
			// Only fields that are present on the form and blank are reported. A required field
			// missing from the form is logged and does not fail validation.
			if(formValues.get(sFieldId) != null && formValues.get(sFieldId).trim().isEmpty()){
				if(objectValidatroDef == null) {
					validationErrors.addFormFieldError(sFieldId, "Pole jest wymagane");
				} else {
					// For example, the trigger field typ_umowy with value X in equals mode gives
					// "Pole jest wymagane dla wartości w polu typ umowy równej 'X'".
					validationErrors.addFormFieldError(sFieldId,"Pole jest wymagane dla wartości w polu " + objectValidatroDef.getsFieldId().replace("_"," ") + sIsEqualsDesc + "'" + objectValidatroDef.getsFieldValue() + "'");
				}
				result = "Sprawdź formularz";
			} else if (formValues.get(sFieldId)==null) {
				log.warn("Zmienna o id " + sFieldId + " nie występuje na formularzu");
			}
		}
	}
}
