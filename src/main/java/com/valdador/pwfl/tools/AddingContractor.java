/*
 * Checks, inserts and updates rows that describe a contractor, or a mail sender for the box_kor
 * process, and picks the SQL template by the process definition id sProcDefId. checkContractor
 * looks the name up in one of two views and reports not_exist, exist or different_exist, comparing
 * the form with a single matching row through checkValues. addContractor and updateContractor fill
 * the matching INSERT or UPDATE template and run it through SQLTools. Free-text values pass
 * through escapeSql before String.format places them inside quoted literals. The ids box_umowy,
 * box_kor and box_faktury decide which columns are involved.
 */
package com.valdador.pwfl.tools;

import com.valdador.pwfl.search.sql.SQLBuilder;
import com.valdador.pwfl.search.sql.SQLFinder;
import com.valdador.pwfl.util.FinderFactory;
import com.valdador.util.extension.P0076.procesumow.tools.SQLTools;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping(value="/tools/addcontactor")
public class AddingContractor {
	
	/**
	 * Each %s sits inside single quotes, so the argument must already have its quotes doubled by
	 * escapeSql. LIKE with an argument holding no % or _ matches only equal names. Rows of the
	 * box_kor process are left out here.
	 */
	public static String checkContractorQuery = "select * from pm_box_kontrahent_view where kontrahent like '%s' and (process is null or process not like 'box_kor')";
	/**
	 * Used only for box_kor. It reads the sender view and keeps rows whose process is null or
	 * box_kor, which is the opposite filter from the query above.
	 */
	public static String checkContractorQueryMail = "select * from pm_box_nazwa_nadawcy_view where nazwa_nadawcy like '%s' and (process is null or process like 'box_kor')";
	/**
	 * Takes eight placeholders in column order: name, number, NIP, address, REGON/PESEL, KRS/ZDG,
	 * process and contact data. Callers pass empty strings for the columns their process does not
	 * use.
	 */
	public static String addContractorAgreementQuery = "INSERT INTO pm_box_kontrahent(kontrahent, numer_kontrahenta, nip_kontrahenta, " +
														"adres_kontrahenta, regonpesel_kontrahenta, krszdg_kontrahenta, process,dane_kontaktowe_kontrahenta)" +
														" VALUES ('%s', '%s', '%s', '%s', '%s', '%s', '%s','%s')";
	/**
	 * Takes its arguments in this order: number, NIP, address, REGON/PESEL, KRS/ZDG, then the name
	 * for the WHERE clause. Contact data is always reset to an empty string.
	 */
	public static String updateContractorAgreementQuery ="UPDATE pm_box_kontrahent SET numer_kontrahenta='%s', nip_kontrahenta='%s', " +
														"adres_kontrahenta='%s', regonpesel_kontrahenta='%s', krszdg_kontrahenta='%s', " +
														"dane_kontaktowe_kontrahenta=''  " +
														"WHERE kontrahent LIKE '%s' and (process is null or process not like 'box_kor')";
	/**
	 * The box_kor update takes address, contact data, then the name. It changes only rows whose
	 * process is null or box_kor.
	 */
	public static String updateContractorMailQuery ="UPDATE pm_box_kontrahent SET adres_kontrahenta='%s', " +
														"dane_kontaktowe_kontrahenta='%s'  " +
														"WHERE kontrahent LIKE '%s' and (process is null or process like 'box_kor')";
	/**
	 * The box_faktury update takes number, NIP, address, then the name. It shares the not-box_kor
	 * filter with the agreement update.
	 */
	public static String updateContractorInvoiceQuery ="UPDATE pm_box_kontrahent SET numer_kontrahenta='%s', nip_kontrahenta='%s', " +
														"adres_kontrahenta='%s'  " +
														"WHERE kontrahent LIKE '%s' and (process is null or process not like 'box_kor')";
	public static Logger log = Logger.getLogger(AddingContractor.class);
	
	/**
	 * Answers with a map whose response key is not_exist, exist or different_exist. With exactly
	 * one match, only the form fields of the given process are compared with that row. More than
	 * one match is reported as exist without any comparison. With one match and an unknown process
	 * id, the answer is also exist, because differentValues stays null. sProcDefId must be
	 * non-null, since equals is called on it.
	 */
	@ResponseBody
	@RequestMapping(value = "checkContarctor", method = RequestMethod.GET)
	public Map<String, String> checkContractor(String sKontrahent, String sNumerKontrahenta,
												String sNipKontrahenta,  String sAdresKontrahenta, 
												String sKrsZdgKontrahenta, String sRegonPeselKontrahenta,
												String sProcDefId, String sDaneKontaktoweKontrahenta){
		Map<String, String> result = new HashMap<String, String>();
		SQLFinder sqlFinder = FinderFactory.getSQLFinder();
		SQLBuilder sqlBuilder = new SQLBuilder();
		
		if (!sProcDefId.equals("box_kor"))
		{
			String sQuery = String.format(checkContractorQuery, escapeSql(sKontrahent));
			log.debug("Wykonuję zapytanie szukające ostawcy o danym numerze " + sQuery);
			sqlBuilder.setQuery(sQuery);
		}
		else
		{
			String sQuery = String.format(checkContractorQueryMail, escapeSql(sKontrahent));
			log.debug("Wykonuję zapytanie szukające ostawcy o danym numerze " + sQuery);
			sqlBuilder.setQuery(sQuery);
		}
		
		List<Map<String, Object>> queryResult = sqlFinder.find(sqlBuilder);
		if (queryResult.size() == 0)
		{
			result.put("response", "not_exist");
		}
		else if (queryResult.size() == 1)
		{
			// Stays null when every compared field matched. checkValues returns a non-null map as
			// soon as one field differs.
			Map<String, String> differentValues = null;
			if (sProcDefId.equals("box_umowy"))
			{
				Map<String, String> valuesFromForm = new HashMap<String, String>();
				valuesFromForm.put("numer_kontrahenta", sNumerKontrahenta);
				valuesFromForm.put("nip_kontrahenta", sNipKontrahenta);
				valuesFromForm.put("adres_kontrahenta", sAdresKontrahenta);
				valuesFromForm.put("krszdg_kontrahenta", sKrsZdgKontrahenta);
				valuesFromForm.put("regonpesel_kontrahenta", sRegonPeselKontrahenta);
				differentValues = checkValues(valuesFromForm, queryResult.get(0));
			}
			else if (sProcDefId.equals("box_kor"))
			{
				Map<String, String> valuesFromForm = new HashMap<String, String>();
				// These keys must be column names of the sender view, because checkValues looks
				// each key up in the row. The other branches use column names of the contractor
				// view.
				valuesFromForm.put("nazwa_nadawcy", sKontrahent);
				valuesFromForm.put("adres_nadawcy", sAdresKontrahenta);
				valuesFromForm.put("dane_kontaktowe_nadawcy", sDaneKontaktoweKontrahenta);
				differentValues = checkValues(valuesFromForm, queryResult.get(0));
			}
			else if (sProcDefId.equals("box_faktury"))
			{
				Map<String, String> valuesFromForm = new HashMap<String, String>();
				valuesFromForm.put("kontrahent", sKontrahent);
				valuesFromForm.put("adres_kontrahenta", sAdresKontrahenta);
				valuesFromForm.put("numer_kontrahenta", sNumerKontrahenta);
				valuesFromForm.put("nip_kontrahenta", sNipKontrahenta);
				differentValues = checkValues(valuesFromForm, queryResult.get(0));
			}
			if (differentValues == null)
			{
				result.put("response", "exist");
			}
			else
			{
				result.put("response", "different_exist");
			}
		}
		else if (queryResult.size() > 1)
		{
			result.put("response", "exist");
		}
		
		return result;
	}
	
	/**
	 * Inserts one row whose filled columns depend on the process. box_umowy fills every identity
	 * field, box_kor fills only name, address and contact data, and box_faktury fills name,
	 * number, NIP and address. sProcDefId is written as given into the process column. A failure
	 * in SQLTools is logged and rethrown as a RuntimeException, so the request fails.
	 */
	@ResponseBody
	@RequestMapping(value = "addContarctor", method = RequestMethod.POST)
	public void addContractor(String sKontrahent, String sNumerKontrahenta,
								String sNipKontrahenta,  String sAdresKontrahenta, 
								String sKrsZdgKontrahenta, String sRegonPeselKontrahenta,
								String sProcDefId, String sDaneKontaktoweKontrahenta){
	
		String sQuery = null;
		if (sProcDefId.equals("box_umowy"))
		{
			sQuery = String.format(addContractorAgreementQuery, escapeSql(sKontrahent), escapeSql(sNumerKontrahenta), escapeSql(sNipKontrahenta), escapeSql(sAdresKontrahenta),
								   escapeSql(sRegonPeselKontrahenta), escapeSql(sKrsZdgKontrahenta), sProcDefId, "");
		}
		else if (sProcDefId.equals("box_kor"))
		{
			sQuery = String.format(addContractorAgreementQuery, escapeSql(sKontrahent), "", "", escapeSql(sAdresKontrahenta),
					   "", "", sProcDefId, escapeSql(sDaneKontaktoweKontrahenta));
		}
		else if (sProcDefId.equals("box_faktury"))
		{
			sQuery = String.format(addContractorAgreementQuery, escapeSql(sKontrahent), escapeSql(sNumerKontrahenta), escapeSql(sNipKontrahenta), escapeSql(sAdresKontrahenta),
					   "", "", sProcDefId, "");
		}
		
		SQLTools sqlTools = new SQLTools();
		try {
			sqlTools.updateQuery(sQuery);
		} catch (Exception e) {
			log.error("Błąd podczas dodawania kontrahenta", e);
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Updates, by name, every row that the template's LIKE match and process filter select, so
	 * several rows with the same name all change together. The columns not listed in a template
	 * keep their values. Failures are logged and rethrown as a RuntimeException.
	 */
	@ResponseBody
	@RequestMapping(value = "updateContarctor", method = RequestMethod.POST)
	public void updateContractor(String sKontrahent, String sNumerKontrahenta,
								String sNipKontrahenta,  String sAdresKontrahenta, 
								String sKrsZdgKontrahenta, String sRegonPeselKontrahenta,
								String sProcDefId, String sDaneKontaktoweKontrahenta){
	
		String sQuery = null;
		if (sProcDefId.equals("box_umowy"))
		{
			sQuery = String.format(updateContractorAgreementQuery, escapeSql(sNumerKontrahenta), escapeSql(sNipKontrahenta), escapeSql(sAdresKontrahenta),
								   escapeSql(sRegonPeselKontrahenta), escapeSql(sKrsZdgKontrahenta), escapeSql(sKontrahent));
		}
		else if (sProcDefId.equals("box_kor"))
		{
			sQuery = String.format(updateContractorMailQuery, escapeSql(sAdresKontrahenta),
					   escapeSql(sDaneKontaktoweKontrahenta), escapeSql(sKontrahent));
		}
		else if (sProcDefId.equals("box_faktury"))
		{
			sQuery = String.format(updateContractorInvoiceQuery, escapeSql(sNumerKontrahenta), escapeSql(sNipKontrahenta), 
					   escapeSql(sAdresKontrahenta), escapeSql(sKontrahent));
		}
		
		SQLTools sqlTools = new SQLTools();
		try {
			sqlTools.updateQuery(sQuery);
		} catch (Exception e) {
			log.error("Błąd podczas aktualizacji kontrahenta", e);
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Returns null when every form value equals the trimmed database value under the same key.
	 * Otherwise it returns a map from each differing key to the untrimmed database value. Example:
	 * a form value 123 against a database value ' 123 ' matches after trimming, while against 124
	 * it gives {nip_kontrahenta=124}. Form values are not trimmed, so a trailing space typed into
	 * the form counts as a difference. Every key must be present in the row with a non-null String
	 * value, and every form value must be non-null, or a NullPointerException ends the request.
	 */
	public static Map<String, String> checkValues(Map<String, String> valuesFromForm, Map<String, Object> valuesFormDB)
	{
		Map<String, String> differentValues = null;
		for (String key : valuesFromForm.keySet())
		{
			String valueFormDB = (String)valuesFormDB.get(key);
			if (!valuesFromForm.get(key).equals(valueFormDB.trim()))
			{
				if (differentValues == null)
					differentValues = new HashMap<String, String>();
				
				differentValues.put(key, (String)valuesFormDB.get(key));
			}
		}
		return differentValues;
	}
	
	// Doubles single quotes so the value stays inside its SQL string literal
	private static String escapeSql(String value)
	{
		// For example, a'b becomes a''b. A null value passes through, and String.format then
		// writes it as the text null inside the quotes.
		return value == null ? null : value.replace("'", "''");
	}
}
