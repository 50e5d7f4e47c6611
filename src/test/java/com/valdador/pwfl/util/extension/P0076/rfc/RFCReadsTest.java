/*
 * Exercises the readers that turn SAP RFC results into model objects, with the SapFolder rule
 * answering the calls. Each test first declares a function through sap.function, giving the types
 * of its imports, exports and table columns (CHAR, BCD, DATE and so on). The declaration also
 * holds a list of answers, each picked by matching import values. The test then calls a reader and
 * checks where each SAP field lands in the model, including how numbers, dates and text are
 * converted. Calls whose imports match no answer show what a reader returns when SAP gives
 * nothing: null for a single document, and an empty list or map for collections.
 */
package com.valdador.pwfl.util.extension.P0076.rfc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.valdador.pwfl.ContextTest;
import com.valdador.pwfl.util.extension.P0076.model.rfc.ElementPSP;
import com.valdador.pwfl.util.extension.P0076.model.rfc.SapData;
import com.valdador.pwfl.util.extension.P0076.model.rfc.ZlecenieTransportowe;
import com.valdador.pwfl.util.extension.P0076.model.rfc.ZlecenieWewnetrzne;
import com.valdador.pwfl.util.extension.P0076.model.rfc.invoice.Invoice;
import com.valdador.pwfl.util.extension.P0076.model.rfc.kwitlesny.KwitLesny;
import com.valdador.pwfl.util.extension.P0076.model.rfc.transport.Transport;
import com.valdador.pwfl.util.extension.P0076.model.rfc.zamowienie.Zamowienie;
import com.valdador.pwfl.util.extension.P0076.model.rfc.zamowienie.ZamowieniePozycja;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;

public class RFCReadsTest extends ContextTest {

    /**
     * JUnit creates a new test instance for each test method, so every test gets its own
     * SapFolder.
     */
    @Rule
    public SapFolder sap = new SapFolder();

    /**
     * Parses the same yyyy-MM-dd form in which the DATE values of the answers are written, giving
     * the expected Date for each comparison.
     */
    private static Date date(String text) throws Exception {
        return new SimpleDateFormat("yyyy-MM-dd").parse(text);
    }

    @Test
    public void getInvoiceReadsHeaderPositionsAndAddressOrNullWhenSapHasNone() throws Exception {
        sap.function("Z_GET_FAKTURA", """
                {"imports": {"I_VBELN": "CHAR"},
                 "exports": {"E_HEADER": {"BUKRS": "CHAR", "WAERK": "CHAR", "KURRF": "BCD", "KUNRG": "CHAR", "KUNAG": "CHAR",
                                          "FKDAT": "DATE", "NETWR": "BCD", "ERNAM": "CHAR"},
                             "E_ADDRESS": {"NAME1": "CHAR", "NAME2": "CHAR", "NAME3": "CHAR", "NAME4": "CHAR", "STRAS": "CHAR",
                                           "STRS2": "CHAR", "PSTLZ": "CHAR", "ORT01": "CHAR", "ORT02": "CHAR", "LAND1": "CHAR"}},
                 "tables": {"T_POSITIONS": {"POSNR": "CHAR", "VGBEL": "CHAR", "NETWR": "BCD"}},
                 "answers": [{"imports": {"I_VBELN": "90000001"},
                              "exports": {"E_HEADER": {"BUKRS": "1000", "WAERK": "EUR", "KURRF": 4.3, "KUNRG": "K1", "FKDAT": "2024-03-05"},
                                          "E_ADDRESS": {"NAME1": "Firma ", "NAME2": "Sp. z o.o.", "PSTLZ": "65-001", "ORT01": "Zielona Góra"}},
                              "tables": {"T_POSITIONS": [{"POSNR": "000010", "VGBEL": "80000001", "NETWR": 100},
                                                         {"POSNR": "000020", "VGBEL": "80000002", "NETWR": 150.5}]}}]}
                """);

        // This I_VBELN matches the only answer, whose header, address and two positions are mapped
        // into the Invoice.
        Invoice invoice = RFCGetInvoice.getInvoice("90000001");
        assertEquals("1000", invoice.getBusinessUnit());
        // compareTo ignores scale, so this check does not depend on how the BCD KURRF is scaled.
        // The position value below is compared with equals and must keep the scale of 150.5.
        assertEquals(0, new BigDecimal("4.3").compareTo(invoice.getExchangeRate()));
        assertEquals("K1", invoice.getPayer());
        assertEquals(date("2024-03-05"), invoice.getInvoiceDate());
        assertEquals(2, invoice.getInvoicePosition().size());
        // Positions keep SAP's row order: index 1 is the POSNR 000020 row, and its VGBEL becomes
        // getDocumentReferenceId.
        assertEquals("80000002", invoice.getInvoicePosition().get(1).getDocumentReferenceId());
        assertEquals(new BigDecimal("150.5"), invoice.getInvoicePosition().get(1).getNetPositionValue());
        // NAME1 is answered with a trailing space, and the expected name is NAME1 and NAME2
        // combined with a single space between them; NAME3 and NAME4 are absent.
        assertEquals("Firma Sp. z o.o.", invoice.getAddress().getNazwaAdresata());
        assertEquals("Zielona Góra", invoice.getAddress().getMiejscowosc());

        // No answer matches this I_VBELN, and the reader returns null rather than an empty
        // Invoice.
        assertNull(RFCGetInvoice.getInvoice("90000002"));
    }

    @Test
    public void getElementPspReadsDescriptionAndCostCentre() throws Exception {
        sap.function("Z_GET_PSP", """
                {"imports": {"I_POSID": "CHAR"}, "exports": {"E_POST1": "CHAR", "E_FKSTL": "CHAR"},
                 "answers": [{"imports": {"I_POSID": "P-1.01"}, "exports": {"E_POST1": "Fundamenty", "E_FKSTL": "MPK10"}}]}
                """);

        // E_POST1 maps to getOpis and E_FKSTL to getOdpowiedzialneMpk.
        ElementPSP psp = RFCGetPSP.getElementPsp("P-1.01");
        assertEquals("Fundamenty", psp.getOpis());
        assertEquals("MPK10", psp.getOdpowiedzialneMpk());
    }

    @Test
    public void getKwitLesnyReadsHeaderAndPositionsWithSapQuantities() throws Exception {
        sap.function("Z_GET_KWITLESNY", """
                {"imports": {"I_KWIT": "CHAR"},
                 "exports": {"E_BLDAT": "DATE", "E_DOSTAWA": "CHAR", "E_LIFNR": "CHAR", "E_VOLEH": "CHAR", "E_VOLUM": "BCD", "E_WAERS": "CHAR"},
                 "tables": {"T_KWIT": {"POSNR": "CHAR", "EBELN": "CHAR", "LFIMG": "BCD", "MENGE": "CHAR"}},
                 "answers": [{"imports": {"I_KWIT": "KW/1"},
                              "exports": {"E_BLDAT": "2024-02-01", "E_LIFNR": "D100", "E_VOLUM": 12.5, "E_VOLEH": "M3"},
                              "tables": {"T_KWIT": [{"POSNR": "10", "EBELN": "4500000001", "LFIMG": 12.5, "MENGE": "1.250,5"}]}}]}
                """);

        // MENGE in T_KWIT is declared CHAR rather than BCD, so the reader has to parse that text
        // itself.
        KwitLesny kwit = RFCKwitLesny.getKwitLesny("KW/1");
        assertEquals("D100", kwit.getDostawca());
        assertEquals(date("2024-02-01"), kwit.getData());
        assertEquals(new BigDecimal("12.5"), kwit.getWolumen());
        assertEquals("4500000001", kwit.getPozycje().get(0).getNrDokumentuZaopatrzeniowego());
        // The CHAR text 1.250,5 is read with a dot as the grouping sign and a comma as the decimal
        // sign, giving 1250.5. equals also requires four decimal places, 1250.5000, while the BCD
        // E_VOLUM keeps its own scale, 12.5.
        assertEquals(new BigDecimal("1250.5000"), kwit.getPozycje().get(0).getIloscZamowienia());
    }

    @Test
    public void getTransportReadsFreightAndDeliveriesOrNullWhenSapHasNone() throws Exception {
        sap.function("Z_GET_TRANSPORT", """
                {"imports": {"I_TKNUM": "CHAR"},
                 "exports": {"E_DALBG": "DATE", "E_NETWR": "BCD", "E_TDLNR": "CHAR", "E_VSTEL_TXT": "CHAR", "E_WAERS": "CHAR"},
                 "tables": {"T_DOSTAWY": {"VBELN": "CHAR", "NETWR": "BCD", "LFDAT": "DATE", "TPNUM": "CHAR"}},
                 "answers": [{"imports": {"I_TKNUM": "T100"},
                              "exports": {"E_DALBG": "2024-04-02", "E_NETWR": 800, "E_TDLNR": "S1", "E_VSTEL_TXT": "Sulechów"},
                              "tables": {"T_DOSTAWY": [{"VBELN": "D1", "NETWR": 300, "LFDAT": "2024-04-03", "TPNUM": "1"},
                                                       {"VBELN": "D2", "NETWR": 500, "TPNUM": "2"}]}}]}
                """);

        // The answer exports no transport number, so getNumerTransportu returns the T100 argument.
        Transport transport = RFCTransport.getTransport("T100");
        assertEquals("T100", transport.getNumerTransportu());
        assertEquals("S1", transport.getNumerSpedytora());
        assertEquals("Sulechów", transport.getMiejsceZaladunku());
        // E_NETWR 800 must arrive with scale zero for equals with new BigDecimal("800") to hold.
        assertEquals(new BigDecimal("800"), transport.getWartoscNettoWWaluciePozycjiKosztowFrachtu());
        assertEquals(2, transport.getPozycje().size());
        assertEquals(date("2024-04-03"), transport.getPozycje().get(0).getDataDostawy());
        // The second delivery has no LFDAT, and a missing DATE column reads as null.
        assertNull(transport.getPozycje().get(1).getDataDostawy());

        // An unmatched I_TKNUM yields null rather than an empty Transport.
        assertNull(RFCTransport.getTransport("T999"));
    }

    @Test
    public void getZamowienieReadsOrderAndPositions() throws Exception {
        sap.function("Z_GET_ZAMOWIENIE", """
                {"imports": {"I_EBELN": "CHAR"},
                 "exports": {"E_LIFNR": "CHAR", "E_WAERS": "CHAR", "E_WKURS": "BCD", "E_BWERT": "BCD"},
                 "tables": {"T_ZAMOWIENIE": {"EBELP": "CHAR", "MATNR": "CHAR", "MENGE": "BCD", "BUDAT": "DATE", "MENGE_PZ": "BCD"}},
                 "answers": [{"imports": {"I_EBELN": "4500000001"}, "exports": {"E_LIFNR": "D100", "E_WAERS": "PLN", "E_BWERT": 1000},
                              "tables": {"T_ZAMOWIENIE": [{"EBELP": "00010", "MATNR": "M-1", "MENGE": 4, "BUDAT": "2024-05-06", "MENGE_PZ": 3}]}}]}
                """);

        Zamowienie zamowienie = RFCZamowienie.getZamowienie("4500000001");
        assertEquals("4500000001", zamowienie.getNrZamowienia());
        assertEquals("D100", zamowienie.getNumerKontaDostawcy());
        assertEquals(new BigDecimal("1000"), zamowienie.getWartoscNettoZamowieniaWWalucieZamowienia());
        ZamowieniePozycja pozycja = zamowienie.getPozycje().get(0);
        // T_ZAMOWIENIE rows carry no order number, so each position gets the argument, just as the
        // header does.
        assertEquals("4500000001", pozycja.getNrZamowienia());
        assertEquals("M-1", pozycja.getNrMaterialu());
        // getIloscPZ comes from MENGE_PZ (3), not from MENGE (4), and getDataPZ comes from BUDAT.
        assertEquals(new BigDecimal("3"), pozycja.getIloscPZ());
        assertEquals(date("2024-05-06"), pozycja.getDataPZ());
    }

    @Test
    public void getZlecenieTransportoweReadsTheOrdersOfTheCarrierAndDates() throws Exception {
        sap.function("Z_GET_ZLEC_TRANSPORT", """
                {"imports": {"I_TDLNR": "CHAR", "I_SHTYP": "CHAR", "I_STTRG": "CHAR", "I_DATENF": "DATE", "I_DATENT": "DATE"},
                 "tables": {"T_ZLEC_TRANSPORT": {"TKNUM": "CHAR", "TDLNR": "CHAR", "SHTYP": "CHAR", "VBELN": "CHAR", "DATBG": "DATE"}},
                 "answers": [{"imports": {"I_TDLNR": "S1", "I_DATENF": "2024-03-01", "I_DATENT": "2024-03-31"},
                              "tables": {"T_ZLEC_TRANSPORT": [{"TKNUM": "T100", "TDLNR": "S1", "SHTYP": "Z1", "DATBG": "2024-03-04"}]}}]}
                """);

        // The answer lists only I_TDLNR and the two dates, so it matches whatever shipment type
        // and status are sent alongside them.
        ZlecenieTransportowe zlecenie = RFCZlecenieTransportowe.getZlecenieTransportowe("S1", "Z1", date("2024-03-01"),
                date("2024-03-31"), "6");
        assertEquals(1, zlecenie.getPozycje().size());
        assertEquals("T100", zlecenie.getPozycje().get(0).getNumerTransportu());
        // The row has no VBELN, and a missing CHAR column reads as an empty string, unlike the
        // null of a missing DATE.
        assertEquals("", zlecenie.getPozycje().get(0).getNrDokumentuSD());
        assertEquals(date("2024-03-04"), zlecenie.getPozycje().get(0).getAktualnaDataPoczatkuTransportu());

        // Dates outside the answered range match nothing; the reader then returns an object with
        // an empty position list, not null.
        assertTrue(RFCZlecenieTransportowe.getZlecenieTransportowe("S1", "Z1", date("2024-04-01"), date("2024-04-30"), "6")
                .getPozycje().isEmpty());
    }

    @Test
    public void getZlecenieWewnetrzneReadsCostCentreAndText() throws Exception {
        sap.function("Z_GET_ZLECENIE_WEWNETRZNE", """
                {"imports": {"I_AUFNR": "CHAR"}, "exports": {"E_KOSTV": "CHAR", "E_KTEXT": "CHAR"},
                 "answers": [{"imports": {"I_AUFNR": "700001"}, "exports": {"E_KOSTV": "MPK20", "E_KTEXT": "Remont hali"}}]}
                """);

        // E_KTEXT maps to getOpis and E_KOSTV to getOdpowiedzialny.
        ZlecenieWewnetrzne zlecenie = RFCZlecenieWewnetrzne.getZlecenieWewnetrzne("700001");
        assertEquals("Remont hali", zlecenie.getOpis());
        assertEquals("MPK20", zlecenie.getOdpowiedzialny());
    }

    @Test
    public void getAllDataKeysTheRowsOfTheAnsweredTable() throws Exception {
        sap.function("Z_GET_WALUTY", """
                {"imports": {"I_SPRAS": "CHAR"}, "tables": {"T_WALUTY": {"KOD": "CHAR", "NAZWA": "CHAR"}},
                 "answers": [{"imports": {"I_SPRAS": "PL"},
                              "tables": {"T_WALUTY": [{"KOD": "EUR", "NAZWA": "Euro"}, {"KOD": "PLN", "NAZWA": "Złoty"}]}}]}
                """);

        // getAllData takes the function name, the table to read and the import values to send.
        Map<String, SapData> waluty = RFCGetStandardList.getAllData("Z_GET_WALUTY", "T_WALUTY",
                Collections.<String, Object>singletonMap("I_SPRAS", "PL"));
        assertEquals(2, waluty.size());
        // Rows of this table are keyed by their NAZWA value rather than KOD, so Euro finds the row
        // whose KOD is EUR.
        assertEquals("EUR", waluty.get("Euro").getValueOf("KOD"));
        // An unanswered I_SPRAS gives an empty map, not null.
        assertTrue(RFCGetStandardList.getAllData("Z_GET_WALUTY", "T_WALUTY",
                Collections.<String, Object>singletonMap("I_SPRAS", "EN")).isEmpty());
    }
}
