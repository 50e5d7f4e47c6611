/*
 * Static helpers shared by the date and condition validators. They read parameters where the text
 * "null" means unset, mark blank form fields, test whether a field holds one of several
 * @-separated values, and compare two yyyy-MM-dd dates by a named relation.
 */
package com.valdador.util.extension.P0076.procesumow.validators;

import com.valdador.pwfl.form.util.object.CustomParameter;
import com.valdador.pwfl.form.util.object.ValidationErrors;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class CustValidatorTools {
	
	static Logger log = Logger.getLogger(CustValidatorTools.class);

	public static String  getCustomParameterValueOrStandard(CustomParameter customParameter, String sStandard) {
		
		if(!customParameter.getValue().equalsIgnoreCase("null")) {
			return customParameter.getValue();
		} else {
			return sStandard;
		}
	}
	
    /**
     * Marks every blank or whitespace-only entry, not just the first. It returns a non-empty
     * marker if any was found and an empty string otherwise.
     */
    public static String validateFieldFromForm(Map<String,String> formValues, ValidationErrors validationErrors, String sError) {

        String sResult ="";
        for(String sId : formValues.keySet()) {

            if(formValues.get(sId).trim().isEmpty()){
                sResult="Sprawdź formularz";
                validationErrors.addFormFieldError(sId,sError);
            }
        }
        return sResult;
    }
    
    public static Map<String,String> getFileToCheck(CustomParameter[] customParameter, int iFirstIndex) {

		Map<String,String> result = new HashMap<String,String>();
		for(int i=iFirstIndex;i<customParameter.length;i++) {
			if(!customParameter[i].getValue().equalsIgnoreCase("null")) {
				result.put(customParameter[i].getId(), customParameter[i].getValue());
			}
		}
		return result;
	}

	/**
	 * True when field membership agrees with the mode: with TAK the field must hold one of the
	 * expected values, and with any other text it must hold none. An empty expected list never
	 * matches, so with NIE it always passes.
	 */
	public static boolean checkCondition(CustomParameter field, CustomParameter expectValue, CustomParameter isEqual) {

		String sIsEquals = isEqual.getValue();
		boolean bIsEquals = sIsEquals.equalsIgnoreCase("TAK");

		if(bIsEquals && consistValue(field, expectValue) || !bIsEquals && !consistValue(field, expectValue)) {
			return true;
		} else {
			return false;
		}
	}

	private static boolean consistValue(CustomParameter fieldId, CustomParameter expectValue) {
		
		String sExpectValues = expectValue.getValue();
		if(sExpectValues.isEmpty()) {
			return false;
		}
		// Both sides are trimmed, so "A@ B" matches a field holding " B".
		String[] aExpectValues = sExpectValues.split("@");
		String sValue = fieldId.getValue();
		sValue = sValue.trim();
		for(String sExpectValue : aExpectValues) {
			if(sExpectValue.trim().equals(sValue)) {
				return true;
			}
		}
		return false;
	}


	public static boolean compareDateInForm(CustomParameter firstParameter, CustomParameter secondParameter, CustomParameter condition,String sComment) {

		String sCondition =condition.getValue().trim();
		String sFirstParameter = firstParameter.getValue();
		String sSecondParameter = secondParameter.getValue();

		try {

			// Creates a new SimpleDateFormat on each call, since instances are not thread-safe.
			// Default lenient parsing applies.
			DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
			Date dFirstDate = df.parse(sFirstParameter);
			Date dSecondDate = df.parse(sSecondParameter);

			int dateCompareResult = dFirstDate.compareTo(dSecondDate);

			boolean result= false;
			// Date.compareTo yields exactly -1, 0 or 1, so these branches cover every outcome. An
			// unknown relation name gives false.
			if(dateCompareResult==1 && (sCondition.equals("wieksza") || sCondition.equals("wiekszaRowna"))) {
				result = true;
			} else if(dateCompareResult==0 && (sCondition.equals("rowna") || sCondition.equals("wiekszaRowna") || sCondition.equals("mniejszaRowna"))) {
				result = true;
			} else if(dateCompareResult==-1 && (sCondition.equals("mniejsza") || sCondition.equals("mniejszaRowna"))) {
				result = true;
			}
			return result;

		} catch (Exception ex) {
			log.error("Wystąpił błąd walidacji: ");
			log.error(ex.getMessage());
			// A parse failure returns true, so the caller reports the comment as if the relation
			// held.
			return true;
		}
	}

}
