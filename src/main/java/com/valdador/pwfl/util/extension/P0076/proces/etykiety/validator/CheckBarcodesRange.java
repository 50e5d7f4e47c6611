/*
 * Checks the first and last barcodes of a binder against the company id and document type passed
 * as parameters, but only for document type F. Each barcode is read as two company characters, one
 * type character and a numeric tail. Every failed rule adds its own field error to the errors
 * collection. All parts are cut out before any rule runs, so a barcode under three characters
 * throws inside the try and ends with one global error instead. Otherwise the rules run
 * independently, so one barcode can collect several field errors.
 */
package com.valdador.pwfl.util.extension.P0076.proces.etykiety.validator;

import com.valdador.pwfl.form.stereotype.CustomValidator;
import com.valdador.pwfl.form.util.object.CustomActivityForm;
import com.valdador.pwfl.form.util.object.CustomParameter;
import com.valdador.pwfl.form.util.object.ValidationErrors;
import com.valdador.pwfl.form.validator.CustomValdadorFormValidator;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@CustomValidator(description = "Weryfikacja poprawnosci kodow kreskowych.", parameters = {"Spółka - identyfikator",
	"Typ dokumentu - identyfikator", "Pierwszy dokument w segregatorze", "Ostatni dokument w segregatorze"})
public class CheckBarcodesRange implements CustomValdadorFormValidator {
	// Static logger, written to only when a barcode is too short to cut apart.
	private static Logger log = LoggerFactory.getLogger(CheckBarcodesRange.class);

	@Override
	public void validate(CustomActivityForm form, ValidationErrors errors, CustomParameter... parameters) {
		// Parameter positions follow the order in the annotation above. Fewer than four parameters
		// throws ArrayIndexOutOfBoundsException here, outside the try, so the catch below does not
		// handle it.
		String spolkaId = parameters[0].getValue();
		String typDokumentuId = parameters[1].getValue();
		String pierwszyDok = StringUtils.defaultString(parameters[2].getValue());
		String ostatniDok = StringUtils.defaultString(parameters[3].getValue());

		// The gate ignores case, so "f" also runs the rules; any other value, including null,
		// skips validation entirely.
		if (!StringUtils.equalsIgnoreCase(typDokumentuId, "F"))
			return;

		// weryfikacja kodów kreskowych
		int iloscZnakowPierwszegoKoduKreskowego = pierwszyDok.length();
		// A null barcode counts as empty and is reported by the catch below.
		int iloscZnakowOstatniegoKoduKreskowego = ostatniDok.length();

		try {
			// substring(2, 3) throws for a barcode under three characters, which jumps to the
			// catch before any field error is added. A barcode of exactly three characters leaves
			// an empty tail.
			String typPierwszegoDok = pierwszyDok.substring(2, 3);
			String typOstatniegoDok = ostatniDok.substring(2, 3);

			String nrSpolkiPierwszegoDok = pierwszyDok.substring(0, 2);
			String nrSpolkiOstatniegoDok = ostatniDok.substring(0, 2);

			// pobieranie 6 znaków kodu kreskowego - reprezentujących liczbę
			String nrPoczatkowy = pierwszyDok.substring(3);
			String nrKoncowy = ostatniDok.substring(3);

			// Lengths are measured before cutting. A barcode of 3 to 8 or over 9 characters gets
			// this error alongside any others; e.g. "01F12" has tail "12", which still passes the
			// numeric check.
			if (iloscZnakowPierwszegoKoduKreskowego != 9)
				errors.addFormFieldError("pierwszy_dokument_w_seg",
					"Niepoprawna długość kodu kreskowego (9 znaków).");
			if (iloscZnakowOstatniegoKoduKreskowego != 9)
				errors.addFormFieldError("ostatni_dokument_w_seg",
					"Niepoprawna długość kodu kreskowego (9 znaków).");

			// Weryfikacja czy końcówka to są liczby
			if (!isNumeric(nrPoczatkowy))
				errors.addFormFieldError("pierwszy_dokument_w_seg",
					"6 ostatnich znaków kodu kreskowego musi być numeryczna.");

			if (!isNumeric(nrKoncowy))
				errors.addFormFieldError("ostatni_dokument_w_seg",
					"6 ostatnich znaków kodu kreskowego musi być numeryczna.");

			// Weryfikacja poprawnego nr spółki w kodzie kreskowym
			if (!StringUtils.equals(nrSpolkiPierwszegoDok, spolkaId))
				errors.addFormFieldError("pierwszy_dokument_w_seg",
					"Niepoprawna nazwa identyfikatora spółki w kodzie kreskowym.");

			if (!StringUtils.equals(nrSpolkiOstatniegoDok, spolkaId))
				errors.addFormFieldError("ostatni_dokument_w_seg",
					"Niepoprawna nazwa identyfikatora spółki w kodzie kreskowym.");

			// Weryfikacja poprawnego F/P w kodzie kreskowym
			if (!StringUtils.equals(typPierwszegoDok, typDokumentuId))
				errors.addFormFieldError("pierwszy_dokument_w_seg",
					"Niepoprawny identyfikator typu dokumentu w kodzie kreskowym.");

			if (!StringUtils.equals(typOstatniegoDok, typDokumentuId))
				errors.addFormFieldError("ostatni_dokument_w_seg",
					"Niepoprawny identyfikator typu dokumentu w kodzie kreskowym.");

			// Both tails must be numeric before parsing. E.g. "01F000200" to "01F000100" gives 200
			// > 100, so this check and the next one both fire, marking both fields; equal numbers
			// pass.
			if (isNumeric(nrPoczatkowy) && isNumeric(nrKoncowy))
				if (Long.valueOf(nrPoczatkowy) > Long.valueOf(nrKoncowy))
					errors.addFormFieldError("pierwszy_dokument_w_seg",
						"Numer zawarty w 6 ostatnich znakach musi być mniejszy.");

			if (isNumeric(nrPoczatkowy) && isNumeric(nrKoncowy))
				if (Long.valueOf(nrKoncowy) < Long.valueOf(nrPoczatkowy))
					errors.addFormFieldError("ostatni_dokument_w_seg",
						"Numer zawarty w 6 ostatnich znakach musi być większy.");
		} catch (IndexOutOfBoundsException e) {
			errors.addGlobalError(
				"Niepoprawna długość kodu kreskowego w polu [Pierwszy dokument w segregatorze] lub [Ostatni dokument w segregatorze] (9 znaków).");
			log.error(
				"Niepoprawna długość kodu kreskowego w polu [Pierwszy dokument w segregatorze] lub [Ostatni dokument w segregatorze] (9 znaków).");
		}
	}

	// Returns true only when the whole string is one or more ASCII digits; null and empty give
	// false.
	public static boolean isNumeric(String str) {
		if (str == null)
			return false;
		return str.matches("[0-9]+");
	}
}
