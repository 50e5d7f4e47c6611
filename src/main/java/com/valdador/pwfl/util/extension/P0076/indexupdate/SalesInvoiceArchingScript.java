/*
 * Handles a document event for an archived sales invoice and drives its follow-up work. It reads
 * the invoice-number and sending-channel indexes from the event's document and checks that the
 * invoice number is a long. It then fetches the invoice and its at most one transport over RFC,
 * and loads the transport's customers from a Spring-managed DAO. With that data it updates indexes
 * on the invoice, BL, CMR and transport-order documents, and then starts outgoing correspondence.
 * handleEvent catches and logs every Exception, so a failing step stops the remaining steps
 * without rethrowing.
 */
package com.valdador.pwfl.util.extension.P0076.indexupdate;

import com.talrarex.enhydra.shark.transaction.WfActivityTransaction;
import com.talrarex.util.DocumentData;
import com.talrarex.util.IndexData;
import com.talrarex.util.documents.DocumentEvent;
import com.talrarex.util.documents.handlers.DocumentEventHandler;
import com.valdador.pwfl.util.SpringContext;
import com.valdador.pwfl.util.extension.P0076.model.rfc.invoice.Invoice;
import com.valdador.pwfl.util.extension.P0076.model.rfc.transport.Transport;
import com.valdador.pwfl.util.extension.P0076.rfc.RFCGetInvoice;
import com.valdador.pwfl.util.extension.P0076.rfc.RFCTransport;

import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SalesInvoiceArchingScript implements DocumentEventHandler {
	
	public static final Logger log = LoggerFactory.getLogger(SalesInvoiceArchingScript.class);
	/**
	 * Both index names are compared with equals, so they must match the document's index names
	 * exactly, including case and the Unicode letters.
	 */
	public static final String INVOICE_KEY_INDEX_NAME = "Numer faktury";
	public static final String SENDING_CHANNEL_INDEX_NAME = "Kana\u0142 wys\u0142ania";
	
	public SalesInvoiceArchingScript(String parameter) {
	}
	
	@Override
	public void handleEvent(WfActivityTransaction transaction, DocumentEvent documentEvent) throws Exception {
		try {
			// The invoice key must exist, be non-blank and parse as a long; the original text is
			// kept, so "00123" is passed on as "00123", not 123.
			String invoiceKey = takeKeyIndexValueFromDocument(documentEvent.getDocument(), INVOICE_KEY_INDEX_NAME);
			// The sending channel only has to exist and be non-blank; its content is not checked
			// further.
			String sendingChannel = takeIndexValueFromDocument(documentEvent.getDocument(), SENDING_CHANNEL_INDEX_NAME);
			
			Invoice sapInvoice = importInvoiceFromSap(invoiceKey);
			// The channel is stored on the invoice before the transport lookup and the index
			// updates, so every later step sees it.
			sapInvoice.setSendingChannel(sendingChannel);
			Transport sapTransport = importTransportFromSap(sapInvoice);	
			Map<String, Customer> transportCustomersRegister = findTransportCustomers(sapTransport.getOdbiorcySet());
			
			// Index-update failures are only logged inside this call, so correspondence at the
			// next step still runs after them.
			updateArchivedDocumentsIndexes(invoiceKey, sapInvoice, sapTransport, transportCustomersRegister);
			
			runOutgoingCorespondence(sapInvoice, sendingChannel, documentEvent.getDocument());

		} catch (Exception e) {
			log.error("Sales Invoice archiving process can't be completed ! : ", e);
		}
	}
	
	private String takeKeyIndexValueFromDocument(DocumentData documentData, String indexName) throws Exception {
		String invoiceKey = takeIndexValueFromDocument(documentData, indexName);
		checkIfBlank(invoiceKey, indexName);
		checkIfDigit(invoiceKey, indexName);
		return invoiceKey;
	}
	
	private String takeIndexValueFromDocument(DocumentData documentData, String indexName) throws Exception {
		// The first index whose name matches wins. A missing index raises IllegalStateException
		// and a blank value raises IllegalArgumentException.
		for (IndexData id :  documentData.getAlIndecies()) {
			if (id.getName().equals(indexName)) {
				return checkIfBlank(id.getValue(), indexName);
			}
		}
		throw new IllegalStateException("Index [" + indexName +  "] for archived invoice can't be found.");
	}
	
	private String checkIfBlank(String key, String indexName) throws Exception {
		if (StringUtils.isBlank(key)) {
			throw new IllegalArgumentException("Illegal format. Index [" + indexName +  "] value of archived invoice can't be blank.");
		}
		return key;
	}
	
	private String checkIfDigit(String key, String indexName) throws Exception {
		try {
			// parseLong accepts a leading sign, so "-5" and "+7" pass, while "12a" or
			// "9223372036854775808" (one above Long.MAX_VALUE) fail.
			Long.parseLong(key);
		} catch (NumberFormatException nfe) {
			throw new IllegalArgumentException("Illegal format. Index [" + indexName +  "] value of archived invoice should to be 'long' type.", nfe);
		}
		return key;
	}
	
	private Invoice importInvoiceFromSap(String docKey) throws Exception {
		Invoice  sapInvoice = RFCGetInvoice.getInvoice(docKey);
		// A null from the RFC call becomes an exception, so callers never receive a null invoice.
		if (sapInvoice == null) throw new IllegalStateException("Involice " + docKey + " is not transferred from SAP.");
		return sapInvoice;
	}
	
	private Transport importTransportFromSap(Invoice sapInvoice) throws Exception {
		// With no transport ids an empty Transport is returned and processing continues; with more
		// than one the handler stops; with exactly one that id is fetched.
		if (sapInvoice.getTransportIdOrderIdSet().size() == 0 ) return new Transport();
		if (sapInvoice.getTransportIdOrderIdSet().size() > 1 ) throw new IllegalStateException("Transports number is not following designe. Maximum 1 transport on 1 invoice is expected.");
		
		String firstTransport = sapInvoice.getTransportIdOrderIdSet().iterator().next();
		Transport sapTransport = RFCTransport.getTransport(firstTransport);
		if (sapTransport == null) throw new IllegalStateException("Transport " + firstTransport + "is not transferred from SAP.");
		return sapTransport;
	}
	
	private Map<String, Customer> findTransportCustomers(Set<String> customersUniqIds) {
		// The DAO is taken from the Spring context on each call rather than held in a field.
		CustomerDao customerDao = SpringContext.getBean(CustomerDao.class);
		Map<String, Customer> customersRegister = customerDao.findCustomers(customersUniqIds);
		return customersRegister;
	}
	
	/**
	 * The four updaters run in a fixed order. An exception in one skips the rest and is logged,
	 * not rethrown. BL and CMR both receive the invoice's document reference ids, and the
	 * transport order receives the transport ids.
	 */
	private void updateArchivedDocumentsIndexes(String docKey, Invoice sapInvoice, Transport sapTransport, Map<String, Customer> customerRegister) throws Exception {
		try {
			//aktualizacja faktur
			log.debug(" aktualizuje indeksy faktury");
			DocumentIndexUpdater archiveDocument = new InvoiceDocumentIndexUpdater();			
			archiveDocument.updateIndexes(docKey, sapInvoice, sapTransport, customerRegister);
			
			//aktualizacja Bill of lading
			log.debug(" aktualizuje indeksy BL");
			DocumentIndexUpdater archiveBL = new BlIndexUpdater();	
			archiveBL.updateIndexes(sapInvoice.getDocumentReferenceIdSet(), sapInvoice, sapTransport, customerRegister);
			
			//aktualizacja CMR
			log.debug(" aktualizuje indeksy CMR");
			DocumentIndexUpdater archiveCmr = new CmrIndexUpdater();	
			archiveCmr.updateIndexes(sapInvoice.getDocumentReferenceIdSet(), sapInvoice, sapTransport, customerRegister);
			
			//aktualizacja Zlecen Transportowych
			log.debug(" aktualizuje indeksy zlec transportowego");
			DocumentIndexUpdater archiveTransportOrder = new TransportIndexUpdater();	
			archiveTransportOrder.updateIndexes(sapInvoice.getTransportIdOrderIdSet(), sapInvoice, sapTransport, customerRegister);
			
		} catch (Exception e) {
			// Because the exception is the last argument after the placeholder's value, SLF4J logs
			// its stack trace.
			log.error("Archive [{}] document indexes can't be updated ! : ", docKey, e);
		}
	}
	
	private void runOutgoingCorespondence(Invoice invoice, String sendingChannel, DocumentData documentData) throws Exception {
		try {
			OutgoingCorespondenceRunner newCorespondence = new OutgoingCorespondenceRunner();
			newCorespondence.runNewCorespondence(invoice, sendingChannel, documentData);
			
		} catch (Exception e) {
			// The wrapped exception carries the invoice id and is caught and logged by
			// handleEvent.
			throw new IllegalStateException("New Outgoing Corespondence for document [" + invoice.getId() +  "] can't be run.", e);
		}
	}
}
