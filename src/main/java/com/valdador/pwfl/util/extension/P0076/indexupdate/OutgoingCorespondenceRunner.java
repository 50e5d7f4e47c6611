/*
 * Starts a correspondence workflow process for one invoice and links an archived document to it.
 * runNewCorespondence drives the sequence: buildCorespondenceDefinition gathers the scheduler
 * credentials from the Shark properties, the payer's customer record, the process variables and
 * the package id. ProcessService then creates the process, and only with the returned process id
 * can attachDocumentToProcess bind the document to each of that process's activities. Variable
 * values come from three sources that overwrite one another in a fixed order: settings and DAO
 * lookups, the customer record, and PayerAddressGetter. The class keeps no instance state, so
 * every lookup goes through factories or the Spring context.
 */
package com.valdador.pwfl.util.extension.P0076.indexupdate;

import com.talrarex.util.DocumentData;
import com.talrarex.util.XpdlPackageManager;
import com.valdador.pwfl.archive.DocumentFinder;
import com.valdador.pwfl.archive.DocumentService;
import com.valdador.pwfl.archive.WfDocument;
import com.valdador.pwfl.archive.WfFile;
import com.valdador.pwfl.util.FinderFactory;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.util.SpringContext;
import com.valdador.pwfl.util.extension.P0076.model.rfc.invoice.Invoice;
import com.valdador.pwfl.workflow.activity.Activity;
import com.valdador.pwfl.workflow.activity.ActivityFinder;
import com.valdador.pwfl.workflow.process.ProcessService;
import com.valdador.pwfl.workflow.process.util.ProcessBuilderDefinition;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;

import org.apache.commons.lang3.time.DateFormatUtils;
import org.enhydra.shark.Shark;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <b>Class for coping with creation of new processes for FSP purposes</b>
 *
 */
public class OutgoingCorespondenceRunner {
	public static final Logger log = LoggerFactory.getLogger(OutgoingCorespondenceRunner.class);

	/**
	 * Creates a new correspondence process and attaches the document to it.
	 * 
	 * @param invoice invoice for which the correspondence is created
	 * @param sendingChannel sending channel name, used to look up the service method
	 * @param documentData document attached to the created process
	 * 
	 * @throws Exception when the process cannot be created
	 */
	public void runNewCorespondence(Invoice invoice, String sendingChannel, DocumentData documentData) throws Exception {
		// The definition must be complete before creation, since the process variables are fixed
		// in it; an exception from any lookup propagates and createProcess is never reached.
		ProcessBuilderDefinition definition = buildCorespondenceDefinition(invoice, sendingChannel, documentData);
		
    	ProcessService processService = ServiceFactory.getProcessService();
		// The returned id is the only link to the new process and is needed to find its activities
		// when attaching the document.
		String processId = processService.createProcess(definition);
		
		// Attachment failures are logged inside and not rethrown, so the process can exist without
		// the document; only errors reading the ids from documentData reach the caller.
		attachDocumentToProcess(documentData, processId);
	}
	
	private ProcessBuilderDefinition buildCorespondenceDefinition(Invoice invoice, String sendingChannel, DocumentData documentData) throws Exception {
		// The process is created in the name of the account configured for the scheduler tool
		// agent in the Shark properties, not in the name of the invoice creator.
		String user = Shark.getInstance().getProperties().getProperty("SchedulerToolAgent.sharkUsername");
        String userPassword = Shark.getInstance().getProperties().getProperty("SchedulerToolAgent.sharkPassword");
		//Prepare invoice customers data for correspondence
		Map<String, Customer> invoiceCustomer = findInvoiceCustomers(Collections.singleton(invoice.getPayer()));				 
		//Prepare variables for package
		Map<String, Object> variables = prepareCorespondenceVariables(invoice, sendingChannel, invoiceCustomer, documentData);		
		//Get proper package id
		String corespondencePackageId = findCorespondencePackageId();
		// The same definition id is used for the package lookup and for the definition, so both
		// refer to the same process definition.
		ProcessBuilderDefinition definition = new ProcessBuilderDefinition(OutgoingCorespondenceSettings.CORESPONDENCE_DEFINIOTION_ID, user, userPassword, corespondencePackageId, variables);
		return definition;
	}
	
	/**
	 * Builds the variable map keyed by CORESPONDENCE_VAR_NAMES, and the order of puts matters
	 * because later puts replace earlier ones. Index 0 is set only when the channel has a service
	 * method, index 5 only when the business unit name is found, and indexes 2 and 7 only when the
	 * payer's customer record exists, so the process may start without them.
	 */
	private Map<String, Object> prepareCorespondenceVariables(Invoice invoice, String sendingChannel
			, Map<String, Customer> invoiceCustomer, DocumentData documentData) throws ExecutionException {
		
		Map<String, Object> variables = new HashMap<>();
		putServiceMethodToVariable(variables, OutgoingCorespondenceSettings.CORESPONDENCE_VAR_NAMES[0], sendingChannel);
		variables.put(OutgoingCorespondenceSettings.CORESPONDENCE_VAR_NAMES[1], invoice.getId()); //opis_zawartosci
		variables.put(OutgoingCorespondenceSettings.CORESPONDENCE_VAR_NAMES[3], DateFormatUtils.format(invoice.getInvoiceDate(), "yyyy-MM-dd")); //data_dokumentu
		variables.put(OutgoingCorespondenceSettings.CORESPONDENCE_VAR_NAMES[4], sendingChannel); //kanal_wyslania
		putBusinessUnitToVariable(variables, OutgoingCorespondenceSettings.CORESPONDENCE_VAR_NAMES[5], invoice.getBusinessUnit()); //spolka
		// The customer entry is looked up by payer id; when it is absent, null is passed and none
		// of the customer variables is set.
		putCustomerDataToVariables(variables, invoiceCustomer.get(invoice.getPayer()));		
		// This runs after putCustomerDataToVariables, so the addressee and the address entries at
		// indexes 6 and 8 to 11 end up with PayerAddressGetter values even when those are empty
		// strings, replacing the customer's. Each line creates its own PayerAddressGetter, so the
		// whole lookup chain is repeated for each of the five columns.
		variables.put(OutgoingCorespondenceSettings.CORESPONDENCE_VAR_NAMES[6], new PayerAddressGetter(invoice).getPayerDataByColumnID(PayerAddressGetter.NAME)); //adresat	
		
		variables.put(OutgoingCorespondenceSettings.CORESPONDENCE_VAR_NAMES[8], new PayerAddressGetter(invoice).getPayerDataByColumnID(PayerAddressGetter.ADDRESS)); //adres
		variables.put(OutgoingCorespondenceSettings.CORESPONDENCE_VAR_NAMES[9], new PayerAddressGetter(invoice).getPayerDataByColumnID(PayerAddressGetter.POSTAL_CODE)); //kod pocztowy
		variables.put(OutgoingCorespondenceSettings.CORESPONDENCE_VAR_NAMES[10], new PayerAddressGetter(invoice).getPayerDataByColumnID(PayerAddressGetter.LOCATION)); //miejscowosc
		variables.put(OutgoingCorespondenceSettings.CORESPONDENCE_VAR_NAMES[11], new PayerAddressGetter(invoice).getPayerDataByColumnID(PayerAddressGetter.COUNTRY)); //kraj
		
		// The send order date is the current time formatted in the JVM default time zone.
		variables.put(OutgoingCorespondenceSettings.CORESPONDENCE_VAR_NAMES[12], DateFormatUtils.format(new Date(), "yyyy-MM-dd")); //data_zlecenia_wysylki
		// The creator must be non-null, because toLowerCase is called on it directly.
		variables.put(OutgoingCorespondenceSettings.CORESPONDENCE_VAR_NAMES[13], invoice.getCreator().toLowerCase()); //osoba_rejestrujaca_logi
		variables.put(OutgoingCorespondenceSettings.CORESPONDENCE_VAR_NAMES[14], "Faktura sprzeda\u017cy nr"); //szczegoly
		variables.put(OutgoingCorespondenceSettings.CORESPONDENCE_VAR_NAMES[15], "list polecony+priorytet"); //rodzaj przesyłki

		
		return variables;
	}
	
	/**
	 * Receives a single-element set holding the payer id; the DAO is fetched from the Spring
	 * context on each call.
	 */
	private Map<String, Customer> findInvoiceCustomers(Set<String> customersUniqIds) {		
		CustomerDao invoiceCustomers = SpringContext.getBean(CustomerDao.class);
		Map<String, Customer> customersRegister = invoiceCustomers.findCustomers(customersUniqIds);
		return customersRegister;
	}

	/**
	 * Nothing is written when the channel has no configured service method. An unknown channel is
	 * cached by OutgoingCorespondenceSettings as an empty map, which yields null here, and a null
	 * channel makes the cache lookup throw.
	 */
	private void putServiceMethodToVariable(Map<String, Object> variables, String variableName, String sendingChannel) throws ExecutionException {		
		OutgoingCorespondenceSettings corespondenceSettings = SpringContext.getBean(OutgoingCorespondenceSettings.class);
		String serviceMethod = corespondenceSettings.findServiceMethodForSendChannel(sendingChannel);
		if(serviceMethod != null) {
			variables.put(variableName, serviceMethod);
		}
	}
	
	/**
	 * The business unit name is added only when the DAO finds one, so an unknown unit id leaves
	 * the entry absent rather than null.
	 */
	private void putBusinessUnitToVariable(Map<String, Object> variables, String variableName, String businessUnitId) throws ExecutionException {
		BusinessUnitDao businessUnitDao = SpringContext.getBean(BusinessUnitDao.class);
		String businessUnitName = businessUnitDao.findBuisnessUnitName(businessUnitId);
		if(businessUnitName != null) {
			variables.put(variableName, businessUnitName);
		}
	}		
		
	/**
	 * Writes the customer name to both the company name and addressee entries; the other fields
	 * are copied as returned, and the HashMap accepts null values.
	 */
	private void putCustomerDataToVariables(Map<String, Object> variables, Customer customer) {		
		if(customer != null) {
			variables.put(OutgoingCorespondenceSettings.CORESPONDENCE_VAR_NAMES[2], customer.getName()); //nazwa_firmy_lub_nazwisk
			variables.put(OutgoingCorespondenceSettings.CORESPONDENCE_VAR_NAMES[6], customer.getName()); //adresat
			variables.put(OutgoingCorespondenceSettings.CORESPONDENCE_VAR_NAMES[7], customer.getNip()); //nip
			variables.put(OutgoingCorespondenceSettings.CORESPONDENCE_VAR_NAMES[8], customer.getStreet()); //adres
			variables.put(OutgoingCorespondenceSettings.CORESPONDENCE_VAR_NAMES[9], customer.getZipcode()); //kod pocztowy		
			variables.put(OutgoingCorespondenceSettings.CORESPONDENCE_VAR_NAMES[10], customer.getTown()); //miejscowosc
			variables.put(OutgoingCorespondenceSettings.CORESPONDENCE_VAR_NAMES[11], customer.getCountry()); //kraj
		}
	}
	
	/**
	 * Resolves the package that holds the correspondence definition through the XPDL package
	 * manager, keyed by the same definition id the process is built with.
	 */
	private String findCorespondencePackageId() throws Exception {
		return XpdlPackageManager.getInstance().getPackageIdByProcessDefinitionId(OutgoingCorespondenceSettings.CORESPONDENCE_DEFINIOTION_ID);
	}
	
	/**
	 * The ids are read before the try block, so errors there propagate. Inside it, the method
	 * loads the document, takes its file's uploader as the acting user, and attaches the document
	 * to every activity returned for the process. Any exception is logged and swallowed, so a
	 * failure partway through the loop can leave the document attached to only some activities; an
	 * empty activity list attaches nothing.
	 */
	private void attachDocumentToProcess(DocumentData document, String processId) throws Exception {
    	long documentId = document.getLDocumentId();
    	long documentClassId = document.getLDocClassId();
		try {
			DocumentFinder documentFinder = FinderFactory.getDocumentFinder();
			WfDocument wfDocument = documentFinder.getDocument(documentId, documentClassId);
	    	WfFile wfFile = wfDocument.getFile();
			String userName = wfFile.getUploader();
			
			ActivityFinder activityFinder = FinderFactory.getActivityFinder();
			List<Activity> activities = activityFinder.findByProcessId(processId, "process");
			
			DocumentService documentService = ServiceFactory.getDocumentService();
			for(Activity activity : activities) {
				String activityId = activity.getActivityId();
				documentService.attachDocumentToProcess(documentId, documentClassId, userName, processId, activityId);
			}
		}
		catch (Exception e)
		{
			log.error("Document process assigment problem  ! : ", e);		
		}
    }	
}
