/*
 * Applies the same barcode rules as the range check, but gated the other way: it runs for every
 * document type except P and U, including F and a null type. The two barcodes are split into two
 * company characters, a type character and a numeric tail. Each part is compared with the
 * parameters, and each failed rule adds its own field error. A barcode under three characters
 * throws inside the try and yields one global error instead of field errors.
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
public class CheckRegistrationDate implements CustomValdadorFormValidator {
	// Static logger, used only when a barcode is too short to cut apart.
	private static Logger log = LoggerFactory.getLogger(CheckRegistrationDate.class);

	@Override
	public void validate(CustomActivityForm form, ValidationErrors errors, CustomParameter... parameters) {
		// Parameter positions follow the annotation order. Fewer than four parameters throws here,
		// outside the try.
		String spolkaId = parameters[0].getValue();
		String typDokumentuId = parameters[1].getValue();
		String pierwszyDok = StringUtils.defaultString(parameters[2].getValue());
		String ostatniDok = StringUtils.defaultString(parameters[3].getValue());

		// Both checks ignore case. With a null type the rules still run, and both type comparisons
		// below fail, since StringUtils.equals of a string against null is false.
		if (StringUtils.equalsIgnoreCase(typDokumentuId, "P") || StringUtils.equalsIgnoreCase(typDokumentuId, "U"))
			return;

		// weryfikacja kodów kreskowych
		int iloscZnakowPierwszegoKoduKreskowego = pierwszyDok.length();
		// A null barcode counts as empty and is reported by the catch below.
		int iloscZnakowOstatniegoKoduKreskowego = ostatniDok.length();

		try {
			// substring(2, 3) throws for a barcode under three characters, reaching the catch
			// before any field error is added. Exactly three characters leaves an empty tail,
			// which then fails the numeric check.
			String typPierwszegoDok = pierwszyDok.substring(2, 3);
			String typOstatniegoDok = ostatniDok.substring(2, 3);

			String nrSpolkiPierwszegoDok = pierwszyDok.substring(0, 2);
			String nrSpolkiOstatniegoDok = ostatniDok.substring(0, 2);

			// pobieranie 6 znaków kodu kreskowego - reprezentujących liczbę
			String nrPoczatkowy = pierwszyDok.substring(3);
			String nrKoncowy = ostatniDok.substring(3);

			// Lengths are taken before cutting. E.g. "01F12" gets this error while its tail "12"
			// still passes the numeric check.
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

			// Weryfikacja poprawnego typu dokumentu w kodzie kreskowym
			if (!StringUtils.equals(typPierwszegoDok, typDokumentuId))
				errors.addFormFieldError("pierwszy_dokument_w_seg",
					"Niepoprawny identyfikator typu dokumentu w kodzie kreskowym.");

			if (!StringUtils.equals(typOstatniegoDok, typDokumentuId))
				errors.addFormFieldError("ostatni_dokument_w_seg",
					"Niepoprawny identyfikator typu dokumentu w kodzie kreskowym.");

			// Parsing happens only when both tails are numeric. E.g. "01F000200" to "01F000100"
			// gives 200 > 100, so this and the next check both fire, flagging both fields; equal
			// numbers pass.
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

	// True only when the whole string is one or more ASCII digits; null and empty give false.
	public static boolean isNumeric(String str) {
		if (str == null)
			return false;
		return str.matches("[0-9]+");
	}
}
