/*
 * Checks that the first and last barcodes of a binder share the same three-character prefix and
 * that the first number does not exceed the last. Each problem is reported as a global error. Null
 * or too-short input stops early with a single error.
 */
package com.valdador.pwfl.util.extension.P0076.proces.etykiety.validator;

import com.valdador.pwfl.form.stereotype.CustomValidator;
import com.valdador.pwfl.form.util.object.CustomActivityForm;
import com.valdador.pwfl.form.util.object.CustomParameter;
import com.valdador.pwfl.form.util.object.ValidationErrors;
import com.valdador.pwfl.form.validator.CustomValdadorFormValidator;

@CustomValidator(description = "Porównanie dwóch numerów kodu kreskowego", parameters = {"Pierwszy dokument w segregatorze", "Ostatni dokument w segregatorze"})
public class CompareDocBarcodes implements CustomValdadorFormValidator{

	@Override
	public void validate(CustomActivityForm form, ValidationErrors errors, CustomParameter... parameters) {
		// Both values stay 0 unless both tails are numeric, so a non-numeric tail makes the order
		// check pass rather than fail.
		Long startValue = new Long(0);
		Long endValue = new Long(0);
		String startNrBarcode = parameters[0].getValue();
		String endNrBarcode = parameters[1].getValue();
		if (startNrBarcode == null || endNrBarcode == null || startNrBarcode.length() < 3 || endNrBarcode.length() < 3) {
			errors.addGlobalError("Nie można kontynuować. Podane kody kreskowe są niepoprawne!");
			return;
		}
		String firstBarcodeType = startNrBarcode.substring(0, 3);
		// Barcodes under 3 characters, or null, are rejected above.
		String secondBarcodeType = endNrBarcode.substring(0, 3);
		String firstBarcodeNumber = startNrBarcode.substring(3);
		String secondBarcodeNumber = endNrBarcode.substring(3);
		// A barcode of exactly three characters has an empty tail, which isNumeric rejects.
		if (isNumeric(firstBarcodeNumber) && isNumeric(secondBarcodeNumber)) {
			startValue = Long.valueOf(firstBarcodeNumber);
			endValue = Long.valueOf(secondBarcodeNumber);
		}
			
		// equals is case-sensitive, so "01f" and "01F" count as different prefixes.
		if (!firstBarcodeType.equals(secondBarcodeType))
			errors.addGlobalError("Nie można kontynuować. Prefixy podanych kodów kreskowych są różne!");
		
		// E.g. "01F000200" and "01F000100" give 200 > 100 and this error; equal numbers pass.
		if (startValue > endValue)
			errors.addGlobalError("Nie można kontynuować. Wartość kodu kreskowego pierwszego dokumentu w segregatorze musi być mniejsza/równa w porównaniu do ostatniego!");

	}
	
	// True only when the whole string is one or more ASCII digits; null gives false.
	public static boolean isNumeric(String str) {
		if (str == null)
			return false;
		return str.matches("[0-9]+");
	}
}
