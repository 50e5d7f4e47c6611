/*
 * Checks that a postal code fits the format expected for the given country. validate trims both
 * parameters, upper-cases the country, looks up a regular expression in getFormatByCountry and
 * matches it against the whole code. A mismatch adds a confirmation that lets the user continue,
 * not a blocking error. Countries without a known format are not checked at all, and exceptions
 * become a global error.
 */
package com.valdador.pwfl.util.extension.P0076.proces.pocztaw.validator;

import com.valdador.pwfl.form.stereotype.CustomValidator;
import com.valdador.pwfl.form.util.object.CustomActivityForm;
import com.valdador.pwfl.form.util.object.CustomParameter;
import com.valdador.pwfl.form.util.object.ValidationErrors;
import com.valdador.pwfl.form.validator.CustomValdadorFormValidator;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@CustomValidator(description="Walidator sprawdzający poprawność formatu kodu pocztowego"
, parameters={"Kod pocztowy","Kraj"})
public class PostalCodeValidator implements CustomValdadorFormValidator {

	private static Logger log = LoggerFactory.getLogger(PostalCodeValidator.class);
	// Sentinel returned by getFormatByCountry for unknown countries; validate compares it by
	// reference.
	private static final String INCORRECT_COUNTRY = "";
	private static final String COUNTRY_PL = "POLSKA";
	// Each format must match the whole trimmed code: for example 61-234 fits this pattern, while
	// 61234 does not.
	private static final String COUNTRY_PL_FORMAT = "[0-9]{2}-[0-9]{3}";
	private static final String COUNTRY_A = "AUSTRIA";
	private static final String COUNTRY_A_FORMAT = "[0-9]{4}";
	private static final String COUNTRY_B = "BELGIA";
	private static final String COUNTRY_B_FORMAT = "[0-9]{4}";
	private static final String COUNTRY_BG = "BUŁGARIA";
	private static final String COUNTRY_BG_FORMAT = "[0-9]{4}";
	private static final String COUNTRY_RC = "CHINY";
	private static final String COUNTRY_RC_FORMAT = "[0-9]{6}";
	private static final String COUNTRY_CZ = "CZECHY";
	// [ ] requires exactly one space, so 123 45 passes and 12345 fails; the same holds for every
	// pattern that has a space.
	private static final String COUNTRY_CZ_FORMAT = "[0-9]{3}[ ][0-9]{2}";
	private static final String COUNTRY_DK = "DANIA";
	private static final String COUNTRY_DK_FORMAT = "[0-9]{4}";
	private static final String COUNTRY_EST = "ESTONIA";
	private static final String COUNTRY_EST_FORMAT = "[0-9]{5}";
	private static final String COUNTRY_F = "FRANCJA";
	private static final String COUNTRY_F_FORMAT = "[0-9]{5}";
	private static final String COUNTRY_E = "HISZPANIA";
	private static final String COUNTRY_E_FORMAT = "[0-9]{5}";
	private static final String COUNTRY_NL = "HOLANDIA";
	private static final String COUNTRY_NL_FORMAT = "[0-9]{4}[ ][A-Z]{2}";
	private static final String COUNTRY_IRL = "IRLANDIA";
	private static final String COUNTRY_IRL_FORMAT = "[0-9A-Z]{3}[ ][0-9A-Z]{4}";
	private static final String COUNTRY_LB = "LIBAN";
	private static final String COUNTRY_LB_FORMAT = "[0-9]{3}";
	private static final String COUNTRY_LT = "LITWA";
	private static final String COUNTRY_LT_FORMAT = "[0-9]{5}";
	private static final String COUNTRY_MC = "MONAKO";
	private static final String COUNTRY_MC_FORMAT = "[0-9]{5}";
	private static final String COUNTRY_DE = "NIEMCY";
	private static final String COUNTRY_DE_FORMAT = "[0-9]{5}";
	private static final String COUNTRY_PK = "PAKISTAN";
	private static final String COUNTRY_PK_FORMAT = "[0-9]{2}-[0-9]{3}";
	private static final String COUNTRY_SK = "SŁOWACJA";
	private static final String COUNTRY_SK_FORMAT = "[0-9]{3}[ ][0-9]{2}";
	private static final String COUNTRY_USA = "STANY ZJEDNOCZONE";
	private static final String COUNTRY_USA_FORMAT = "[0-9]{5}";
	private static final String COUNTRY_CH = "SZWAJCARIA";
	private static final String COUNTRY_CH_FORMAT = "[0-9]{4}";
	private static final String COUNTRY_S = "SZWECJA";
	private static final String COUNTRY_S_FORMAT = "[0-9]{3}[ ][0-9]{2}";
	private static final String COUNTRY_H = "WĘGRY";
	private static final String COUNTRY_H_FORMAT = "[0-9]{4}";
	private static final String COUNTRY_GB = "WIELKA BRYTANIA";
	// Letters are accepted only in upper case; for example SW1A 1AA fits (four characters, space,
	// three). The code itself is not upper-cased, so lower-case input leads to the confirmation.
	private static final String COUNTRY_GB_FORMAT = "[0-9A-Z]{2,4}[ ][0-9A-Z]{3}";
	private static final String COUNTRY_I = "WŁOCHY";
	private static final String COUNTRY_I_FORMAT = "[0-9]{5}";
	
	@Override
	public void validate(CustomActivityForm form, ValidationErrors errors, CustomParameter... parameters) {
		log.debug("**** PostalCodeValidator ****");
				
		try {
			// Parameter order follows the annotation, code first and country second; a missing
			// parameter or a null value throws and ends in the catch block.
			String postalCode = parameters[0].getValue().trim();
			// Upper-casing makes the lookup ignore case, including Polish letters: wĘgry and węgry
			// both become WĘGRY.
			String country = parameters[1].getValue().trim().toUpperCase();
						
			//Sprawdzenie kodu pocztowego w zależności od kraju docelowego
			String postalCodeFormat = getFormatByCountry(country);
			// Reference comparison holds because getFormatByCountry returns the INCORRECT_COUNTRY
			// constant itself for every unknown country.
			if(postalCodeFormat != INCORRECT_COUNTRY) {
				Pattern p = Pattern.compile(postalCodeFormat);
				Matcher m = p.matcher(postalCode);
				boolean matchFound = m.matches();
				// The confirmation names the upper-cased country and asks whether to continue, so
				// the user may keep a code that does not match.
				if(!matchFound)
					errors.addConfirmation("Sprawdzenie formatu kodu pocztowego", "Niepoprawny format kodu pocztowego dla kraju " + country + ".</br>Czy chcesz kontynuwać?" );	
			}				
		} catch(Exception e) {
			log.error(e.getMessage(),e);
			errors.addGlobalError("Błąd walidacji:" + e.getLocalizedMessage());
		}
		
	}
	
	// Maps an upper-cased country name to its pattern by exact match; misspelled names and names
	// not listed here get the sentinel and are not checked. Several countries share the same
	// pattern string.
	private String getFormatByCountry(String country) {
		String postalCodeFormat;
		switch(country) {
			case COUNTRY_PL:
				postalCodeFormat = COUNTRY_PL_FORMAT;
				break;
			case COUNTRY_A:
				postalCodeFormat = COUNTRY_A_FORMAT;
				break;
			case COUNTRY_B:
				postalCodeFormat = COUNTRY_B_FORMAT;
				break;
			case COUNTRY_BG:
				postalCodeFormat = COUNTRY_BG_FORMAT;
				break;
			case COUNTRY_RC:
				postalCodeFormat = COUNTRY_RC_FORMAT;
				break;
			case COUNTRY_CZ:
				postalCodeFormat = COUNTRY_CZ_FORMAT;
				break;
			case COUNTRY_DK:
				postalCodeFormat = COUNTRY_DK_FORMAT;
				break;
			case COUNTRY_EST:
				postalCodeFormat = COUNTRY_EST_FORMAT;
				break;
			case COUNTRY_F:
				postalCodeFormat = COUNTRY_F_FORMAT;
				break;
			case COUNTRY_E:
				postalCodeFormat = COUNTRY_E_FORMAT;
				break;
			case COUNTRY_NL:
				postalCodeFormat = COUNTRY_NL_FORMAT;
				break;
			case COUNTRY_IRL:
				postalCodeFormat = COUNTRY_IRL_FORMAT;
				break;
			case COUNTRY_LB:
				postalCodeFormat = COUNTRY_LB_FORMAT;
				break;
			case COUNTRY_LT:
				postalCodeFormat = COUNTRY_LT_FORMAT;
				break;
			case COUNTRY_MC:
				postalCodeFormat = COUNTRY_MC_FORMAT;
				break;
			case COUNTRY_DE:
				postalCodeFormat = COUNTRY_DE_FORMAT;
				break;
			case COUNTRY_PK:
				postalCodeFormat = COUNTRY_PK_FORMAT;
				break;
			case COUNTRY_SK:
				postalCodeFormat = COUNTRY_SK_FORMAT;
				break;
			case COUNTRY_USA:
				postalCodeFormat = COUNTRY_USA_FORMAT;
				break;
			case COUNTRY_CH:
				postalCodeFormat = COUNTRY_CH_FORMAT;
				break;
			case COUNTRY_S:
				postalCodeFormat = COUNTRY_S_FORMAT;
				break;
			case COUNTRY_H:
				postalCodeFormat = COUNTRY_H_FORMAT;
				break;
			case COUNTRY_GB:
				postalCodeFormat = COUNTRY_GB_FORMAT;
				break;
			case COUNTRY_I:
				postalCodeFormat = COUNTRY_I_FORMAT;
				break;
			default:
				postalCodeFormat = INCORRECT_COUNTRY;
				break;
		}	
		return postalCodeFormat;
	}
}
