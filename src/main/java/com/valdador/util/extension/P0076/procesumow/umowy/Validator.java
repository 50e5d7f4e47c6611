/*
 * Validates the contract registration form. The shared rule list runs first, then three date-order
 * checks, then a search for a contract already registered with the same number and contractor.
 * Each failing check writes to a single result string, later ones overwriting earlier ones, and
 * only that final string becomes the one global error, next to any field errors.
 */
package com.valdador.util.extension.P0076.procesumow.umowy;

import com.valdador.pwfl.form.stereotype.CustomValidator;
import com.valdador.pwfl.form.util.object.CustomActivityForm;
import com.valdador.pwfl.form.util.object.CustomParameter;
import com.valdador.pwfl.form.util.object.ValidationErrors;
import com.valdador.pwfl.form.validator.CustomValdadorFormValidator;
import com.valdador.pwfl.util.FinderFactory;
import com.valdador.pwfl.workflow.process.ProcessFinder;
import com.valdador.util.extension.P0076.procesumow.validators.ObjectValidator;
import com.valdador.util.extension.P0076.procesumow.validators.ObjectValidatorDef;
import com.valdador.util.extension.P0076.procesumow.validators.ValidatorTools;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Walidacja formularzy w procesie, nie pozwala na rejestrację dwóch umow o to samo numerze dla kontrahenta
 *
 */
@CustomValidator(description = "Walidacja formularza rejestracji umowy")
public class Validator implements CustomValdadorFormValidator {
	private static Logger log = Logger.getLogger(Validator.class);
	
	/**
	 * Rule list built once in the static block and shared by every instance. Each entry has a rule
	 * name, is scoped to box_umowy and the two activity ids, and names a value, the form field
	 * holding it, a flag, and the target field or fields.
	 */
	public static List<ObjectValidatorDef> definition = null;
	
	static {
		String[] activDefIds = {"rejestracja_umowy", "zmiana_danych_rejestrac"};
		definition = new ArrayList<ObjectValidatorDef>(); 
		definition.add(new ObjectValidatorDef("validateNumerUmowy", "box_umowy", 
				activDefIds, 
				"umowa", "rodzaj_dokumentu", true, "numer_umowy"));
		definition.add(new ObjectValidatorDef("validateOpisDokumentu", "box_umowy", 
				activDefIds, 
				"umowa", "rodzaj_dokumentu", false, "opis_dokumentu"));
		// The annex rule is the only one given two target fields.
		String[] aFieldsReq = {"numer_aneksu" ,"numer_umowy_pierwotnej"}; 
		definition.add(new ObjectValidatorDef("validateAneks", "box_umowy",
				activDefIds,
				"aneks", "rodzaj_dokumentu", true, aFieldsReq));
		definition.add(new ObjectValidatorDef("validateZalacznik", "box_umowy", 
				activDefIds, 
				"załącznik", 
				"rodzaj_dokumentu", true, "numer_umowy_pierwotnej")); 
		// This rule is also run on its own by name in validate, where its boolean result gates the
		// end-date check.
		definition.add(new ObjectValidatorDef("validateSposobZamkniecia", "box_umowy", 
				activDefIds, 
				"bezterminowo", 
				"sposob_zamkniecia_umowy", false, "data_obowiazywania_do")); 
	}
	
	
	public void validate(CustomActivityForm customActivityForm, ValidationErrors validationErrors, CustomParameter... customParameters) {
		
		log.debug("Uruchamiam walidację dla procesu umów");
		
		Map<String,String> formValues = customActivityForm.getVariables();
		
		// Read up front because equals is called on it later, so the form must carry this
		// variable.
		String sSposobZamknieciaUmowy = formValues.get("sposob_zamkniecia_umowy");
		//validator ogolny
		String result = ObjectValidator.valideateRequirment(definition, customActivityForm, validationErrors);
		//sprawdzenie czy data zawarcia umowy nie jest pozniejsza niz data rejestracji
		if (ValidatorTools.compareDateInForm("data_zawarcia", "data_rejestracji", customActivityForm, validationErrors)>0) {
			// A positive comparison means the conclusion date lies after the registration date.
			// Setting result replaces any message from the general rules.
			validationErrors.addFormFieldError("data_zawarcia", "Data zawarcia nie może być późniejsza od daty rejestracji");
			result = "Sprawdź formularz";
		}
		//sprawdzenie czy data obowiezywania od nie jest wczesniejsza niz data zawarcia umowy
		if (ValidatorTools.compareDateInForm("data_obowiazywania_od", "data_zawarcia", customActivityForm, validationErrors)<0) {
			validationErrors.addFormFieldError("data_obowiazywania_od", "Data obowiązywania od nie może być wcześniejsza od daty zawarcia");
			result = "Sprawdź formularz";
		}
		//sprawdzenie czy data obowiazywania do nie jest wczesniejsza niz data obowiazywania od
		if (sSposobZamknieciaUmowy.equals("z określonym terminem") && ObjectValidator.valideateRequirment(definition, customActivityForm, validationErrors, "validateSposobZamkniecia")) {
			
			// Runs only when the closing type is z określonym terminem and the named rule passes.
			if (ValidatorTools.compareDateInForm("data_obowiazywania_do", "data_obowiazywania_od", customActivityForm, validationErrors)<0) {
				validationErrors.addFormFieldError("data_obowiazywania_do", "Data obowiązywania do nie może być wcześniejsza od daty obowązywania od");
				result = "Sprawdź formularz";
			}
		}

		
		
		
		String sKontrahent = formValues.get("kontrahent");
		String sNrUmowy = formValues.get("numer_umowy");
		
		String sRodzajDokumentu = formValues.get("rodzaj_dokumentu");
		
		// The duplicate search applies only to documents of type umowa, so rodzaj_dokumentu must
		// be present.
		if(sRodzajDokumentu.equals("umowa")) {
		
			ProcessFinder processFinder = FinderFactory.getProcessFinder();
			Map<String, Object> indexes = new HashMap<String, Object>();
			indexes.put("numer_umowy", sNrUmowy.trim());
			indexes.put("rodzaj_dokumentu", "umowa");
			indexes.put("kontrahent", sKontrahent.trim());
			// Only processes in box_umowy whose indexes match these four values, with number and
			// contractor trimmed, count as duplicates.
			indexes.put("status_umowy_w_procesie", "zarejestrowana w systemie");
			
			List<com.valdador.pwfl.workflow.process.Process> processes = processFinder.findByIndexes("box_umowy", indexes);
			
			if(processes.size() > 0)
			{
				// Overwrites any earlier message. With both a bad date and a duplicate, only the
				// duplicate message reaches the global error.
				result = "Dla kontrahenta " + sKontrahent + " w systemie jest już zarejestrowana umowa o numerze " + sNrUmowy ;
			}
		}
		
		// An empty result adds no global error, while any field errors added above remain either
		// way.
		if (!result.isEmpty()) validationErrors.addGlobalError(result);
			
	}
}
