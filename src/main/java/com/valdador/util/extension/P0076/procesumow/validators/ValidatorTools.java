/*
 * Static helpers for form validators. Two compare numbers stored in form variables, as signed or
 * absolute values. Two compare yyyy-MM-dd dates, with each other or with today. One picks a
 * parameter value or a standard text. Each comparison returns 1, 0 or -1 and catches every
 * exception, returning -2 in its place, so callers must treat -2 as failure and not as "less
 * than".
 */
package com.valdador.util.extension.P0076.procesumow.validators;

import com.valdador.pwfl.form.util.object.CustomActivityForm;
import com.valdador.pwfl.form.util.object.CustomParameter;
import com.valdador.pwfl.form.util.object.ValidationErrors;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import org.apache.log4j.Logger;

public class ValidatorTools {

    private static Logger log = Logger.getLogger(ValidatorTools.class);

    /**
     * Example: "-5" against "3" compares 5 with 3 and returns 1. A missing variable makes
     * Double.valueOf(null) throw, and non-numeric text throws too; both return -2.
     */
    public static int companeAbsoluteNumberInForm(String sFirstNumId, String sSecondNumId, CustomActivityForm customActivityForm, ValidationErrors validationErrors) {
        log.debug(" ***** String sFirstDateId, String sSecondDateId, CustomActivityForm customActivityForm, ValidationErrors validationErrors ***** ");

        try {
            Map<String, String> formValues = customActivityForm.getVariables();
            String sFirstNum = formValues.get(sFirstNumId);
            String sSecondNum = formValues.get(sSecondNumId);
            Double dFirstNum = Double.valueOf(sFirstNum);
            Double dSecondNum = Double.valueOf(sSecondNum);

            // Math.abs is applied only to negatives, and its double result is boxed back into a
            // Double.
            dFirstNum = dFirstNum < 0 ? Math.abs(dFirstNum) : dFirstNum;
            dSecondNum = dSecondNum < 0 ? Math.abs(dSecondNum) : dSecondNum;

            if (dFirstNum > dSecondNum) return 1;
            else if (dFirstNum.doubleValue() != dSecondNum.doubleValue()) return -1;
            else return 0;
        }catch (Exception ex) {
            log.error("Nie powiodło się porównywanie dwóch numerów");
            log.error(ex.getMessage());
            return -2;
        }
    }

    /**
     * Treats the literal text "null", in any letter case, as "not set". The parameter's value must
     * itself be non-null, or equalsIgnoreCase throws.
     */
    public static String getCustomParameterValueOrStandard(CustomParameter customParameter, String sStandard) {
        if (!customParameter.getValue().equalsIgnoreCase("null")){
            return customParameter.getValue();
        }
        return sStandard;
    }

    /**
     * Signed comparison: "-5" against "3" returns -1, and "2.0" against "2" returns 0. "NaN"
     * parses, but it is neither greater nor equal, so it yields -1.
     */
    public static int companeNumberInForm(String sFirstNumId, String sSecondNumId, CustomActivityForm customActivityForm, ValidationErrors validationErrors) {
        log.debug(" ***** String sFirstDateId, String sSecondDateId, CustomActivityForm customActivityForm, ValidationErrors validationErrors ***** ");

        try {
            Map<String, String> formValues = customActivityForm.getVariables();
            String sFirstNum = formValues.get(sFirstNumId);
            String sSecondNum = formValues.get(sSecondNumId);
            Double dFirstNum = Double.valueOf(sFirstNum);
            Double dSecondNum = Double.valueOf(sSecondNum);

            if (dFirstNum > dSecondNum) return 1;
            else if (dFirstNum.doubleValue() != dSecondNum.doubleValue()) return -1;
            else return 0;
        }catch (Exception ex) {
            log.error("Nie powiodło się porównywanie dwóch numerów");
            log.error(ex.getMessage());
            return -2;
        }

    }

    public static int compareDateInForm(String sFirstDateId, String sSecondDateId, CustomActivityForm customActivityForm, ValidationErrors validationErrors)
    {
        log.debug(" ***** ValidatorTools compareDateInForm( String sFirstDateId, String sSecondDateId, CustomActivityForm customActivityForm, ValidationErrors validationErrors ) *****");

        try {
            Map<String, String> formValues = customActivityForm.getVariables();
            String sFirstDate = formValues.get(sFirstDateId);
            String sSecondDate = formValues.get(sSecondDateId);

            // A new SimpleDateFormat is created on every call, so no formatter instance is shared
            // between threads. The format is lenient by default, so "2024-13-01" rolls over into
            // the next year instead of failing.
            DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
            Date dFirstDate = df.parse(sFirstDate);
            Date dSecondDate = df.parse(sSecondDate);

            // Date.compareTo returns -1, 0 or 1. For example, "2024-03-01" against "2024-02-28"
            // returns 1.
            int result = dFirstDate.compareTo(dSecondDate);

            return result;

        } catch (Exception ex) {
            log.error("Wystąpił błąd walidacji: ");
            log.error(ex.getMessage());
            return -2;
        }
    }


    public static int compareDateWithCurrentDate(String sDateFieldId, CustomActivityForm customActivityForm, ValidationErrors validationErrors)
    {
        log.debug(" ***** ValidatorTools compareDateWithCurrentDate( String sDateFieldId, ValidationErrors validationErrors ) *****");

        try {
            Map<String, String> formValues = customActivityForm.getVariables();
            DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
            // Formatting now and parsing it back drops the time of day, so a field holding today's
            // date compares as 0 rather than -1.
            String sCurrentDate = df.format(new Date());
            Date currentDate = df.parse(sCurrentDate);

            String sDateField = formValues.get(sDateFieldId);
            Date DateField = df.parse(sDateField);

            // A positive result means the field's date is after today, and a negative result means
            // it is before. A missing or unparsable field returns -2.
            int result = DateField.compareTo(currentDate);

            return result;

        } catch (Exception ex) {
            log.error("Wystąpił błąd walidacji: ");
            log.error(ex.getMessage());
            return -2;
        }
    }

}
