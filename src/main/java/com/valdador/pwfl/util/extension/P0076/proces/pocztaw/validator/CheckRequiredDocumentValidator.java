/*
 * Checks whether a contractor requires an attachment and, if so, that the current process activity
 * has one of the outgoing correspondence class. It reads the attachment flag from the
 * pm_st_kontrahent table through AdditionalDataGetter, first by tax number plus the nazwa_fsp
 * column, then by tax number plus the company name column if the first lookup gives a blank. Only
 * a flag equal to TAK (any case) triggers the document check. Any exception is logged and reported
 * as a global error instead of propagating.
 */
package com.valdador.pwfl.util.extension.P0076.proces.pocztaw.validator;

import com.valdador.pwfl.archive.DocumentClass;
import com.valdador.pwfl.archive.DocumentClassService;
import com.valdador.pwfl.archive.DocumentFinder;
import com.valdador.pwfl.archive.WfDocument;
import com.valdador.pwfl.form.stereotype.CustomValidator;
import com.valdador.pwfl.form.util.object.CustomActivityForm;
import com.valdador.pwfl.form.util.object.CustomParameter;
import com.valdador.pwfl.form.util.object.ValidationErrors;
import com.valdador.pwfl.form.validator.CustomValdadorFormValidator;
import com.valdador.pwfl.util.FinderFactory;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.util.extension.P0076.indexupdate.AdditionalDataGetter;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@CustomValidator(description="Walidator sprawdzający wymagalność załączników na podstawie właściwiości tabeli pm_st_kontrahent"
, parameters={"NIP kontrahenta","Adresat"})
public class CheckRequiredDocumentValidator implements CustomValdadorFormValidator {

	private static Logger log = LoggerFactory.getLogger(CheckRequiredDocumentValidator.class);

	// Table and column names handed to AdditionalDataGetter; ATTACHMENT is the column whose value
	// decides whether an attachment is required.
	private static final String TABLE_NAME = "pm_st_kontrahent";
	private static final String SEARCH_COLUMN_ID_NIP = "nip";
	private static final String SEARCH_COLUMN_ID_NAME = "nazwa_fsp";
	private static final String SEARCH_COLUMN_ID_COMPANY_NAME = "nazwa_firmy";
	private static final String ATTACHMENT = "zalacznik_fsp";
	private static final String ATTACHMENT_OK_STATE = "TAK";
	// Resolved by name through DocumentClassService; if no class has this name, the attachment
	// check throws and validate reports it.
	private static final String CLASSNAME = "Korespondencja wychodząca";
	
	@Override
	public void validate(CustomActivityForm form, ValidationErrors errors, CustomParameter... parameters) {
		log.debug("**** CheckRequiredDocumentValidator ****");

		String result="";
		
		try {
			String processId = form.getProcessId();
			String activityId = form.getActivityId();
			// Parameter order follows the annotation, tax number first and addressee second; fewer
			// than two parameters throw here and land in the catch block.
			String nip = parameters[0].getValue();
			String adresat = parameters[1].getValue();
			
			//Pobranie informacji o wymagalności załącznika dla kontrahenta
			AdditionalDataGetter additionalDataForAddressData = new AdditionalDataGetter(TABLE_NAME);		
			Map<String,String> dataToSearchMapCond1 = new HashMap<String,String>();
			dataToSearchMapCond1.put(SEARCH_COLUMN_ID_NIP,nip);
			dataToSearchMapCond1.put(SEARCH_COLUMN_ID_NAME,adresat);
			// A blank result covers both "no matching row" and "row with an empty flag"; both lead
			// to the fallback lookup below.
			result = additionalDataForAddressData.getSingleClientDataFromDataBaseByColumnIDs(dataToSearchMapCond1,ATTACHMENT);
			
			// The second lookup keeps the same tax number but matches the addressee against the
			// company name column instead.
			if(StringUtils.isBlank(result)) {
				//Ponowne wyszukanie po nazwie firmy
				Map<String,String> dataToSearchMapCond2 = new HashMap<String,String>();
				dataToSearchMapCond2.put(SEARCH_COLUMN_ID_NIP,nip);
				dataToSearchMapCond2.put(SEARCH_COLUMN_ID_COMPANY_NAME,adresat);
				result = additionalDataForAddressData.getSingleClientDataFromDataBaseByColumnIDs(dataToSearchMapCond2, ATTACHMENT);
			}
			
			//Sprawdzenie, czy załącznik jest wymagany 
			if(!StringUtils.isBlank(result) && result.equalsIgnoreCase(ATTACHMENT_OK_STATE)) {
				boolean isAttachment = isAnyAttachmentInProcessActivity(processId,activityId);
				if(!isAttachment)
					errors.addGlobalError("Proszę podłączyć załącznik.");	
			}
		} catch(Exception e) {
			log.error(e.getMessage(),e);
			// Failures such as a missing document class become a global error carrying the
			// exception message, so the form is not accepted silently.
			errors.addGlobalError("Błąd walidacji:" + e.getLocalizedMessage());
		}
		
	}
	
	// Counts the activity's documents whose class id equals the id of CLASSNAME; any count above
	// zero gives true, and an activity with no documents gives false.
	private boolean isAnyAttachmentInProcessActivity(String processId,String activityId) throws Exception {
		long docCounter = 0;
		DocumentClassService documentClassService = ServiceFactory.getDocumentClassService();
		DocumentClass documentClass = documentClassService.getDocumentClass(CLASSNAME);
		if (documentClass == null) 
			throw new IllegalStateException("Klasa dokumentów [" + CLASSNAME + "] nie została znaleziona.");
		
		Long docClassId = documentClass.getId();
		DocumentFinder documentFinder = FinderFactory.getDocumentFinder();
		List<WfDocument> attachments = documentFinder.getDocumentsFromActivity(processId, activityId, "documentClass");
		for(WfDocument attachment : attachments){
			Long attachDocClassId = attachment.getDocumentClassId();
			// Long.compare unboxes both ids, so a document without a class id throws
			// NullPointerException, which validate turns into a validation error.
			if(Long.compare(docClassId, attachDocClassId) == 0){
				docCounter++;
			}
		}
		if (docCounter > 0)
			return true;
		else
			return false;
	}
}
