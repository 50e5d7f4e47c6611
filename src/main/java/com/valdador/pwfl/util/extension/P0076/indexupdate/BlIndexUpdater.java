/*
 * Fills the five indexes of the BL document class from transport, invoice and customer data by
 * answering the per-index callbacks of DocumentIndexUpdater. The constructor hands the class name,
 * key index name and index list to the superclass. mapRelevantIndex then resolves one index name
 * at a time, and its customer indexes use the ids picked by findRelatedCustomersIdsFromTransport
 * together with a customer register keyed by those ids.
 */
package com.valdador.pwfl.util.extension.P0076.indexupdate;

import com.valdador.pwfl.util.extension.P0076.model.rfc.invoice.Invoice;
import com.valdador.pwfl.util.extension.P0076.model.rfc.transport.Transport;
import com.valdador.pwfl.util.extension.P0076.model.rfc.transport.TransportPozycja;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class BlIndexUpdater extends DocumentIndexUpdater {

    private static final String CLASSNAME = "Dokumenty BL";
    protected static final String KEYINDEXNAME = "Nr dokumentu BL";

    private static final String INDEX1NAME = "Przewoźnik";
    private static final String INDEX2NAME = "Nazwa odbiorcy";
    private static final String INDEX3NAME = "Adres odbiorcy";
    private static final String INDEX4NAME = "NIP odbiorcy";
    private static final String INDEX5NAME = "Nr CMR";

    /**
     * Every name listed here needs a matching case in mapRelevantIndex, because any other name
     * reaches the default branch and throws.
     */
    private static final String[] INDEXESNAMES =
            {INDEX1NAME, INDEX2NAME, INDEX3NAME, INDEX4NAME, INDEX5NAME};

    public BlIndexUpdater() {
        super(CLASSNAME, KEYINDEXNAME, INDEXESNAMES);
    }

    @Override
    protected Object mapRelevantIndex(String IndexName, String blKey, Invoice invoice, Transport transport,
                                      Object currentValue, Map<String, Customer> customerRegister,
                                      Set<String> customersIdsRelatedToDocument) throws Exception {
        // Because this switch is on a String, a null IndexName throws NullPointerException before
        // any case is tried.
        switch (IndexName) {
            case INDEX1NAME:
                return mergeValues(transport.getNumerSpedytora(), ',');
            case INDEX2NAME: {
                Set<String> customersNames = findCustomersNames(customersIdsRelatedToDocument, customerRegister);
                return mergeValues(customersNames, ',');
            }
            case INDEX3NAME: {
                Set<String> customersAddress = findCustomersAddress(customersIdsRelatedToDocument, customerRegister);
                return mergeValues(customersAddress, ',');
            }
            case INDEX4NAME: {
                Set<String> customersNips = findCustomersNips(customersIdsRelatedToDocument, customerRegister);
                return mergeValues(customersNips, ',');
            }
            case INDEX5NAME:
                // The CMR number joins the value already stored with the invoice's reference ids,
                // so currentValue must be a String or null for the cast to succeed.
                return mergeValues((String) currentValue, invoice.getDocumentReferenceIdSet(), ',');
            default:
                throw new IllegalArgumentException("BL index doesn't exist.");
        }
    }

    @Override
    protected Set<String> findRelatedCustomersIdsFromTransport(String documentKey,
                                                               List<TransportPozycja> transportPozycje) {
        // Only the first position whose delivery equals documentKey counts, and its single
        // recipient id is returned while later matching positions are ignored; positions with a
        // null delivery are skipped, and no match gives an empty set.
        for (TransportPozycja transportPozycja : transportPozycje) {
            String dostawa = transportPozycja.getDostawa();
            if (dostawa != null && dostawa.equals(documentKey)) {
                return Collections.singleton(transportPozycja.getOdbiorca());
            }
        }
        return Collections.emptySet();
    }
}
