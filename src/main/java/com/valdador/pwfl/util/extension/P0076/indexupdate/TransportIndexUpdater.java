/*
 * Configures the DocumentIndexUpdater base for transport-order documents: the class name, the key
 * index and two indexes, one for BL numbers and one for CMR numbers. Both indexes are filled the
 * same way, by merging the current value with the invoice's document reference ids using a comma
 * separator. No customer ids are linked to these documents.
 */
package com.valdador.pwfl.util.extension.P0076.indexupdate;

import com.valdador.pwfl.util.extension.P0076.model.rfc.invoice.Invoice;
import com.valdador.pwfl.util.extension.P0076.model.rfc.transport.Transport;
import com.valdador.pwfl.util.extension.P0076.model.rfc.transport.TransportPozycja;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class TransportIndexUpdater extends DocumentIndexUpdater {
	
	private static final String CLASSNAME = "Zlecenie transportowe";
	protected static final String KEYINDEXNAME = "Nr dokumentu - zlecenia";
	
	private static final String INDEX1NAME = "Nr BL";
	private static final String INDEX2NAME = "Nr CMR";
	
	private static final String[] INDEXESNAMES = {INDEX1NAME, INDEX2NAME};
	
	public TransportIndexUpdater() {
		super(CLASSNAME, KEYINDEXNAME, INDEXESNAMES);
	}
	
	/**
	 * Only the two names in INDEXESNAMES are handled; any other name throws. Both cases produce
	 * the same merged value from the invoice's reference ids and ignore the transport and customer
	 * arguments.
	 */
	@Override
	protected String mapRelevantIndex(String IndexName, String transportKey, Invoice invoice, Transport transport, Object currentValue, Map<String, Customer> customerRegister, Set<String> customersIdsRelatedToDocument) throws Exception {
		
		switch (IndexName) {
			case INDEX1NAME : return mergeValues((String) currentValue, invoice.getDocumentReferenceIdSet(), ',');
			case INDEX2NAME : return mergeValues((String) currentValue, invoice.getDocumentReferenceIdSet(), ',');
			default : throw new IllegalArgumentException("Transport order index doesn't exist.");
		}
		
	}
	
	/**
	 * Returns the empty set for any key and positions, so no customers are derived from transport
	 * positions for this document type.
	 */
	@Override
	protected Set<String> findRelatedCustomersIdsFromTransport(String documentKey, List<TransportPozycja> transportPozycje){	
		return Collections.emptySet();
	}
}
