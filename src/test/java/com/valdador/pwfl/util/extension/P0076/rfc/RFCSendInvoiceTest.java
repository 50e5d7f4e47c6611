/*
 * Checks RFCSendInvoice.sendInvoice against a write-enabled BAPI_INCOMINGINVOICE_CREATE declared
 * on the SapFolder rule, and reads back the JSON of each call recorded by sap.calls. A successful
 * create maps the exported document number and fiscal year into InvoiceResponse and is followed by
 * one BAPI_TRANSACTION_COMMIT. When SAP returns a RETURN row, the call raises SapReturnException
 * instead.
 */
package com.valdador.pwfl.util.extension.P0076.rfc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.valdador.pwfl.ContextTest;
import com.valdador.pwfl.util.extension.P0076.model.rfc.invoice.InvoiceResponse;
import com.valdador.pwfl.util.extension.P0076.rfc.exception.SapReturnException;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;

public class RFCSendInvoiceTest extends ContextTest {

    @Rule
    public SapFolder sap = new SapFolder();

    /**
     * Takes keys and values in turn, key first, so it needs an even number of arguments.
     */
    private static Map<String, Object> map(Object... pairs) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            map.put((String) pairs[i], pairs[i + 1]);
        }
        return map;
    }

    /**
     * Sends a header with the given REF_DOC_NO, an empty DOC_DATE and a BigDecimal gross amount,
     * plus two items whose amounts are given as text; all other arguments are null.
     */
    private static InvoiceResponse send(String reference) throws Exception {
        List<Map<String, Object>> items = Arrays.asList(map("INVOICE_DOC_ITEM", "000010", "PO_NUMBER", "4500000001", "ITEM_AMOUNT", "100.00"),
                map("INVOICE_DOC_ITEM", "000020", "PO_NUMBER", "4500000002", "ITEM_AMOUNT", "23.00", "UNKNOWN", "x"));
        return RFCSendInvoice.sendInvoice(map("REF_DOC_NO", reference, "DOC_DATE", "", "GROSS_AMOUNT", new BigDecimal("123.00")),
                null, items, null, null, null, null, null, null);
    }

    @Test
    public void sendInvoiceRecordsTheInvoiceAndRaisesTheReturnRowsOfSap() throws Exception {
        sap.function("BAPI_INCOMINGINVOICE_CREATE", """
                {"write": true,
                 "imports": {"HEADERDATA": {"REF_DOC_NO": "CHAR", "DOC_DATE": "DATE", "GROSS_AMOUNT": "BCD"}},
                 "exports": {"INVOICEDOCNUMBER": "CHAR", "FISCALYEAR": "NUM"},
                 "tables": {"ITEMDATA": {"INVOICE_DOC_ITEM": "CHAR", "PO_NUMBER": "CHAR", "ITEM_AMOUNT": "BCD"},
                            "RETURN": {"TYPE": "CHAR", "MESSAGE": "CHAR"}},
                 "answers": [{"imports": {"HEADERDATA": {"REF_DOC_NO": "FV/2"}},
                              "tables": {"RETURN": [{"TYPE": "E", "MESSAGE": "Dostawca zablokowany"}]}},
                             {"exports": {"INVOICEDOCNUMBER": "5105600001", "FISCALYEAR": "2024"}}]}
                """);

        // FV/1 misses the answer tied to FV/2 and falls to the answer with no imports, which
        // exports the document number and year.
        InvoiceResponse response = send("FV/1");
        assertEquals("5105600001", response.getDocumentNumber());
        // FISCALYEAR is declared NUM and comes back as an Integer.
        assertEquals(Integer.valueOf(2024), response.getFiscalYear());
        List<String> calls = sap.calls("BAPI_INCOMINGINVOICE_CREATE");
        assertEquals(1, calls.size());
        // The empty DOC_DATE string goes out as null, and the BCD amount keeps its two decimals.
        assertTrue(calls.get(0), calls.get(0).contains("\"REF_DOC_NO\":\"FV/1\",\"DOC_DATE\":null,\"GROSS_AMOUNT\":123.00"));
        // The item text 23.00 goes out as a number, and the UNKNOWN key, which is not among the
        // ITEMDATA columns, is left out.
        assertTrue(calls.get(0), calls.get(0).contains("{\"INVOICE_DOC_ITEM\":\"000020\",\"PO_NUMBER\":\"4500000002\",\"ITEM_AMOUNT\":23.00}"));
        assertEquals(1, sap.calls("BAPI_TRANSACTION_COMMIT").size());

        try {
            send("FV/2");
            fail("SAP's RETURN rows raise SapReturnException");
        } catch (SapReturnException e) {
            // getSAPError holds each RETURN message followed by the platform line separator.
            assertEquals("Dostawca zablokowany" + System.lineSeparator(), e.getSAPError());
        }
        // The failing create was still sent and recorded, which gives two create calls in all.
        assertEquals(2, sap.calls("BAPI_INCOMINGINVOICE_CREATE").size());
    }
}
