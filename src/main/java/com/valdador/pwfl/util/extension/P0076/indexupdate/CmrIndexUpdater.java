/*
 * Fills the five indexes of the CMR document class from transport, invoice and customer data by
 * implementing the per-index callbacks of DocumentIndexUpdater. The constructor passes the class
 * name, key index name and index list up to the superclass. mapRelevantIndex then maps one index
 * name at a time, and its customer indexes draw on ids from findRelatedCustomersIdsFromTransport
 * and on the customer register.
 */
package com.valdador.pwfl.util.extension.P0076.indexupdate;

import com.valdador.pwfl.util.extension.P0076.model.rfc.invoice.Invoice;
import com.valdador.pwfl.util.extension.P0076.model.rfc.transport.Transport;
import com.valdador.pwfl.util.extension.P0076.model.rfc.transport.TransportPozycja;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CmrIndexUpdater extends DocumentIndexUpdater {

    private static final String CLASSNAME = "Dokumenty CMR";
    protected static final String KEYINDEXNAME = "Nr dokumentu CMR";

    private static final String INDEX1NAME = "Przewoźnik";
    private static final String INDEX2NAME = "Nr BL";
    private static final String INDEX3NAME = "Nazwa odbiorcy";
    private static final String INDEX4NAME = "Adres odbiorcy";
    private static final String INDEX5NAME = "NIP odbiorcy";

    private static final String[] INDEXESNAMES =
            {INDEX1NAME, INDEX2NAME, INDEX3NAME, INDEX4NAME, INDEX5NAME};

    public CmrIndexUpdater() {
        super(CLASSNAME, KEYINDEXNAME, INDEXESNAMES);
    }

    /**
     * The return type is narrowed to String, so every mergeValues call here must yield a String.
     * An index name with no matching case throws IllegalArgumentException, and a null name throws
     * NullPointerException.
     */
    @Override
    protected String mapRelevantIndex(String IndexName, String cmrKey, Invoice invoice, Transport transport,
                                      Object currentValue, Map<String, Customer> customerRegister,
                                      Set<String> customersIdsRelatedToDocument) throws Exception {

        switch (IndexName) {
            case INDEX1NAME:
                return mergeValues(transport.getNumerSpedytora(), ',');
            case INDEX2NAME:
                // The BL number combines the stored value with the invoice's reference ids, so
                // currentValue must be a String or null for the cast to succeed.
                return mergeValues((String) currentValue, invoice.getDocumentReferenceIdSet(), ',');
            case INDEX3NAME: {
                Set<String> customersNames = findCustomersNames(customersIdsRelatedToDocument, customerRegister);
                return mergeValues(customersNames, ',');
            }
            case INDEX4NAME: {
                Set<String> customersAddress = findCustomersAddress(customersIdsRelatedToDocument, customerRegister);
                return mergeValues(customersAddress, ',');
            }
            case INDEX5NAME: {
                Set<String> customersNips = findCustomersNips(customersIdsRelatedToDocument, customerRegister);
                return mergeValues(customersNips, ',');
            }
            default:
                throw new IllegalArgumentException("CMR index doesn't exist.");

        }
    }

    @Override
    protected Set<String> findRelatedCustomersIdsFromTransport(String documentKey,
                                                               List<TransportPozycja> transportPozycje) {
        // The first position delivering documentKey decides the single recipient id that is
        // returned; null deliveries are skipped, later matches are ignored, and no match gives an
        // empty set.
        for (TransportPozycja transportPozycja : transportPozycje) {
            String dostawa = transportPozycja.getDostawa();
            if (dostawa != null && dostawa.equals(documentKey)) {
                return Collections.singleton(transportPozycja.getOdbiorca());
            }
        }
        return Collections.emptySet();
    }
}
