/*
 * Static checks used by PocztaWValidator. Each reads form variables through CustomActivityForm or
 * ValidatorTools, adds messages or confirmations to the shared ValidationErrors and returns a
 * flag. The flags differ in meaning: sprawdzWymaganePola returns true when something is missing,
 * while the boolean checks below return true when they pass.
 */
package com.valdador.pwfl.util.extension.P0076.proces.pocztaw.validator;

import com.valdador.pwfl.form.util.object.Confirmation;
import com.valdador.pwfl.form.util.object.CustomActivityForm;
import com.valdador.pwfl.form.util.object.ValidationErrors;
import com.valdador.pwfl.util.extension.P0076.ValidatorTools;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class WymaganeZmienne {
	/**
	 * Runs all eight field checks without stopping early; i counts the calls that returned true,
	 * and any such call adds one summary error and makes the method return true.
	 */
	public static boolean sprawdzWymaganePola(CustomActivityForm caf, ValidationErrors verr) {
		int i = 0;
		
		if (ValidatorTools.sprawdzWymagalnoscPola(caf, verr, "nip", "Proszę uzupełnić pole NIP")) 
			i++;	
		if (ValidatorTools.sprawdzWymagalnoscPola(caf, verr, "adres", "Proszę uzupełnić pole Adres")) 
			i++;
		if (ValidatorTools.sprawdzWymagalnoscPola(caf, verr, "kod_pocztowy", "Proszę uzupełnić pole Kod pocztowy")) 
			i++;
		if (ValidatorTools.sprawdzWymagalnoscPola(caf, verr, "miejscowosc", "Proszę uzupełnić pole Miejscowość")) 
			i++;
		if (ValidatorTools.sprawdzWymagalnoscPola(caf, verr, "kraj", "Proszę uzupełnić pole Kraj")) 
			i++;
		if (ValidatorTools.sprawdzWymagalnoscPola(caf, verr, "kraj_europejski", "Proszę uzupełnić pole Kraj europejski")) 
			i++;
		if (ValidatorTools.sprawdzWymagalnoscPola(caf, verr, "zawartosc", "Proszę uzupełnić pole Zawartość")) 
			i++;
		if (ValidatorTools.sprawdzWymagalnoscPola(caf, verr, "metoda_wyslania", "Proszę uzupełnić pole Metoda wysłania")) 
			i++;
		
		if (i > 0) {
			verr.addGlobalError("Sprawdź formularz");
			return true;
		}
		return false;
	}
	
	/**
	 * Requires a case description whenever the case number is not empty, and rejects duplicate
	 * logins in the notification list. Both problems are joined into one global error separated by
	 * <BR>, and the method then returns false.
	 */
	public static boolean sprawdzDodatkoweWarunki(CustomActivityForm caf, ValidationErrors verr) {
		Map<String, String> formValues = caf.getVariables();
		StringBuffer sb = new StringBuffer();
		
		String nrSprawy = formValues.get("nr_sprawy_stelmet");
		String opisSprawy = formValues.get("opis_sprawy");

		// Comparing with the empty string means a value made only of spaces counts as filled in.
		if (!nrSprawy.equals("")) {
			if (opisSprawy.equals("")) {
				sb.append("Proszę dodać opis sprawy Acme<BR>");
			}
		}
		
		// The logins are split on semicolons and compared with the size of a set: a;b;a gives
		// three entries but a set of two, so the duplicate message is added.
		String[] tabLogin = formValues.get("nazwisko_i_imie_login").split(";");
		Set<String> mySet = new HashSet<String>(Arrays.asList(tabLogin));
		if(tabLogin.length != mySet.size())
			sb.append("Proszę usunąć powtarzające się osoby w tabeli o nazwie POWIADOMIENIE O WYSYŁCE<BR>");
				
		if (sb.length() > 0) {
			verr.addGlobalError(sb.toString());
			return false;
		}
		return true;
	}
	
	public static void sprawdzDateDokumentu(CustomActivityForm caf, ValidationErrors verr) {
        int check = ValidatorTools.compareDateWithCurrentDate("data_dokumentu", caf, verr);
        // A positive comparison result adds a confirmation asking whether the document date should
        // really be later than today; it does not block on its own.
        if (check > 0) { 
            Confirmation confirmation = new Confirmation();
            confirmation.setMessage("Czy na pewno data dokumentu ma być późniejsza niż dzień bieżący?");
            confirmation.setNo("Nie, wróć do formularza");
            confirmation.setTitle("Uwaga");
            verr.addConfirmation(confirmation);
        }
	}
	
	public static boolean sprawdzDateZleceniaWysylki(CustomActivityForm caf, ValidationErrors verr) {
		int check = ValidatorTools.compareDateWithCurrentDate("data_zlecenia_wysylki", caf, verr);
        // A negative result blocks with an error; today and later dates pass.
        if (check < 0) {
        	verr.addGlobalError("Data zlecenia wysyłki nie może być wcześniejsza niż dzień bieżący<BR>");
			return false;
        }
		return true;
	}
	
	public static boolean sprawdzDateWyslania(CustomActivityForm caf, ValidationErrors verr) {
		StringBuffer sb = new StringBuffer();
		int check = ValidatorTools.compareDateWithCurrentDate("data_wyslania", caf, verr);
        if (check < 0)
			sb.append("Data wysłania nie może być wcześniejsza niż dzień bieżący<BR>");
        
        // Both messages can be collected before a single global error is added, so the user sees
        // them together.
        check = ValidatorTools.compareDateInForm("data_zlecenia_wysylki", "data_wyslania", caf, verr); 
        if (check > 0)
        	sb.append("Data zlecenia wysyłki nie może być późniejsza niż data wysłania<BR>");
		
        if (sb.length() > 0) {
			verr.addGlobalError(sb.toString());
			return false;
		}
		return true;
	}
	
	public static boolean sprawdzMase(CustomActivityForm caf, ValidationErrors verr) {
		double masa = ValidatorTools.getValueDbl(caf, "masa_kg");
		// Any value of zero or less, including a negative weight, blocks with the "fill in the
		// weight" error.
		if (masa <= 0) {
			verr.addGlobalError("Proszę uzupełnić pole Masa");
			return false;
		}
		return true;
	}
	
	public static boolean sprawdzSzczegolyWyslania(CustomActivityForm caf, ValidationErrors verr) {
		String rodzajPrzesylki = ValidatorTools.getValueStr(caf, "rodzaj_przesylki");
		String szczegolyWyslania = ValidatorTools.getValueStr(caf, "szczegoly_wyslania");
		
		// Matching is case-sensitive on substrings: List polecony needs shipping details, while a
		// type containing none of the four fragments skips the check.
		if (rodzajPrzesylki.indexOf("polecon") == -1 && rodzajPrzesylki.indexOf("Paczka") == -1 && rodzajPrzesylki.indexOf("Pocztex") == -1 && rodzajPrzesylki.indexOf("Kurier") == -1) {
			return true;
		} else {
			if (szczegolyWyslania.equals("")) {
				verr.addGlobalError("Proszę uzupełnić pole Szczegóły wysłania");
				return false;
			}
		}
		return true;
	}
}
