/*
 * Runs ParowanieFakturaPZ_ZS on st_faktury processes of types Z5, Z0 and Z4, against SapFolder
 * stubs of the order, transport and receipt functions. It checks the per-line table variables,
 * status_parowania and status_rozbieznosci written back, and the order and PZ rows stored. Table
 * variables hold one semicolon-separated value per invoice line, while the _t1 result columns list
 * only matched lines. The tax code, order number and material index carry a per-instance run
 * suffix so the stubs and inserted rows do not collide with earlier data.
 */
package com.valdador.pwfl.util.extension.P0076.proces.faktur.automatic.ParowanieFaktur;

import static org.junit.Assert.assertEquals;

import com.valdador.pwfl.ContextTest;
import com.valdador.pwfl.util.FinderFactory;
import com.valdador.pwfl.util.extension.P0076.model.pz.PzZamowieniePozycja;
import com.valdador.pwfl.util.extension.P0076.rfc.SapFolder;
import com.valdador.pwfl.util.extension.P0076.services.PzZamowieniePozycjaService;
import com.valdador.pwfl.util.extension.P0076.services.ZamowieniePozycjaService;
import com.valdador.pwfl.workflow.process.ProcessService;
import com.valdador.pwfl.workflow.process.util.ProcessBuilderDefinition;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.enhydra.shark.api.internal.toolagent.AppParameter;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.transaction.annotation.Transactional;

/** The engine runs ParowanieFakturaPZ_ZS to match the invoice's lines with the SAP document it refers to. */
@Transactional
public class ParowanieFakturaPZ_ZSTest extends ContextTest {

    /**
     * Summary expected whenever at least one invoice line stays unmatched.
     */
    private static final String PARTIAL = "BRAK SPAROWANIA LUB SPAROWANIE CZĘŚCIOWE - istnieją niesparowane pozycje w Tabeli Danych Faktury.";

    @Rule
    public SapFolder sap = new SapFolder();

    @Autowired
    private ProcessService processService;

    @Autowired
    private PzZamowieniePozycjaService pzZamowieniePozycjaService;

    @Autowired
    private ZamowieniePozycjaService zamowieniePozycjaService;

    @Autowired
    private DataSource dataSource;

    /**
     * nanoTime modulo 100000000 gives this instance its own suffix for the tax code, the order
     * number and the material index.
     */
    private final String run = String.valueOf(System.nanoTime() % 100000000);

    private final String vat = "V" + run;

    private final String order = "45" + run;

    @Before
    public void setUp() throws Exception {
        // The stawka 23.00 of this tax code is what comes back as 23% in stawka_vat_t1.
        new JdbcTemplate(dataSource).update("insert into pm_st_podatek (kod, opis, stawka) values (?, 'VAT 23', '23.00')", vat);
        // The stub answers only this instance's order: supplier D100, total 130, and two lines
        // worth 4 × 25 = 100 and 3 × 10 = 30 on one material document. formatted fills %1$s with
        // the order and %2$s with the tax code.
        sap.function("Z_GET_ZAMOWIENIE", """
                {"imports": {"I_EBELN": "CHAR"}, "exports": {"E_LIFNR": "CHAR", "E_WAERS": "CHAR", "E_BWERT": "BCD"},
                 "tables": {"T_ZAMOWIENIE": {"EBELP": "CHAR", "MATNR": "CHAR", "TXZ01": "CHAR", "MENGE": "BCD", "MEINS": "CHAR", "NETPR": "BCD",
                                             "NETWR": "BCD", "MWSKZ": "CHAR", "VBELN": "CHAR", "MBLNR": "CHAR", "MJAHR": "CHAR", "MBLPO": "CHAR",
                                             "BUDAT": "DATE"}},
                 "answers": [{"imports": {"I_EBELN": "%1$s"}, "exports": {"E_LIFNR": "D100", "E_WAERS": "PLN", "E_BWERT": 130},
                              "tables": {"T_ZAMOWIENIE": [
                                  {"EBELP": "00010", "MATNR": "M-1", "TXZ01": "Deska", "MENGE": 4, "MEINS": "ST", "NETPR": 25, "NETWR": 100,
                                   "MWSKZ": "%2$s", "VBELN": "D1", "MBLNR": "5000000001", "MJAHR": "2024", "MBLPO": "0001", "BUDAT": "2024-05-06"},
                                  {"EBELP": "00020", "MATNR": "M-2", "TXZ01": "Listwa", "MENGE": 3, "MEINS": "ST", "NETPR": 10, "NETWR": 30,
                                   "MWSKZ": "%2$s", "VBELN": "D1", "MBLNR": "5000000001", "MJAHR": "2024", "MBLPO": "0002", "BUDAT": "2024-05-08"}]}}]}
                """.formatted(order, vat));
    }

    private Map<String, Object> match(Map<String, Object> invoice) throws Exception {
        String processId = processService.createProcess(new ProcessBuilderDefinition("st_faktury", "admin", null, "stelmet_fakt", invoice));
        String activityId = FinderFactory.getActivityFinder().findOpenedActivities(processId).get(0).getActivityId();
        ParowanieFakturaPZ_ZS.execute(new AppParameter("Trans", null), new AppParameter("ActivityId", activityId),
                new AppParameter("ProcessId", processId));
        Map<String, Object> context = processService.getProcessContext(processId);
        // The process id is added to the returned map so tests can look up the PZ links stored for
        // that process.
        context.put("processId", processId);
        return context;
    }

    /**
     * secondValue sets the second line's net value: 30.00 agrees with the order line, and any
     * other value breaks that line's match. The incoming status_parowania is expected to be
     * replaced.
     */
    private Map<String, Object> warehouseInvoice(String supplier, String secondValue) {
        Map<String, Object> invoice = new HashMap<>();
        invoice.put("typ_faktury", "Z5");
        invoice.put("nr_sap_sprzedawcy", supplier);
        invoice.put("zamowienie", order);
        invoice.put("nr_zamowienia_t0", order + ";" + order);
        invoice.put("numer_pozycji", "1;2");
        invoice.put("ilosc", "4;3");
        invoice.put("jm", "szt;szt");
        invoice.put("cena_netto", "25.00;10.00");
        invoice.put("wartosc_netto_t0", "100.00;" + secondValue);
        invoice.put("status_parowania", "CZESCIOWO;TAK");
        invoice.put("wartosc_faktury_netto_w", 130.0);
        return invoice;
    }

    @Test
    public void aWarehouseInvoiceIsMatchedWithItsOrderAndTheLinesAreLinkedAsPz() throws Exception {
        Map<String, Object> context = match(warehouseInvoice("D100", "30.00"));

        // Both lines agree with the order in quantity, price and value, so no discrepancy is
        // reported and each line gets TAK.
        assertEquals("BRAK ROZBIEŻNOŚCI.", context.get("status_rozbieznosci"));
        assertEquals("TAK;TAK", context.get("status_parowania"));
        assertEquals("Nie;Nie", context.get("zs_t1_r"));
        assertEquals(order + ";" + order, context.get("nr_zamowienia_t1"));
        assertEquals("00010;00020", context.get("nr_pozycji_t1"));
        assertEquals("100.00;30.00", context.get("zs_t1_wzs"));
        assertEquals("23%;23%", context.get("stawka_vat_t1"));
        assertEquals("5000000001;5000000001", context.get("zs_t1_ndm"));
        // data_pz is the second row's BUDAT, the later of the two.
        assertEquals("2024-05-08", context.get("data_pz"));
        // The order lines are stored and can be read back by order, EBELP and VBELN.
        assertEquals("Listwa", zamowieniePozycjaService.get(order, "00020", "D1").getNazwaMaterialu());
        List<PzZamowieniePozycja> linked = pzZamowieniePozycjaService.getAll((String) context.get("processId"));
        assertEquals(2, linked.size());
        // One PZ link per matched line. The second link carries the full ordered 3, compared with
        // compareTo so the BigDecimal scale does not matter.
        assertEquals(0, new BigDecimal("3").compareTo(linked.get(1).getIloscPodlaczona()));
    }

    @Test
    public void aLineWithAnotherValueThanTheOrderStaysUnmatched() throws Exception {
        Map<String, Object> context = match(warehouseInvoice("D100", "35.00"));

        assertEquals(PARTIAL, context.get("status_rozbieznosci"));
        assertEquals("TAK;", context.get("status_parowania"));
        assertEquals("00010", context.get("nr_pozycji_t1"));
        assertEquals(1, pzZamowieniePozycjaService.getAll((String) context.get("processId")).size());
    }

    @Test
    public void anOrderOfAnotherSupplierOrUnknownToSapIsNotMatched() throws Exception {
        Map<String, Object> otherSupplier = match(warehouseInvoice("D200", "30.00"));
        // The order's E_LIFNR is D100, so supplier D200 matches no line and both statuses stay
        // empty.
        assertEquals("NIE POPRAWNY DOSTAWCA zamówienia/kwitu.", otherSupplier.get("status_rozbieznosci"));
        assertEquals(";", otherSupplier.get("status_parowania"));

        // Only zamowienie changes while nr_zamowienia_t0 still names the known order, so the
        // expected status ties the SAP lookup to zamowienie.
        Map<String, Object> unknown = warehouseInvoice("D100", "30.00");
        unknown.put("zamowienie", "4599999999");
        assertEquals("NIE OTRZYMANO DANYCH z SAP o zamówieniu/kwicie/zamówieniu.", match(unknown).get("status_rozbieznosci"));
    }

    @Test
    public void aTransportInvoiceIsMatchedWithTheFreightPositionsOfItsTransportOrders() throws Exception {
        // For order 100200, the transport stub answers with carrier S1 and two freight positions
        // worth 300 and 500.
        sap.function("Z_GET_TRANSPORT", """
                {"imports": {"I_TKNUM": "CHAR"}, "exports": {"E_TDLNR": "CHAR", "E_NETWR": "BCD"},
                 "tables": {"T_DOSTAWY": {"VBELN": "CHAR", "NETWR": "BCD", "MWSKZ": "CHAR", "TPNUM": "CHAR", "MEINS": "CHAR", "EBELN": "CHAR",
                                          "EBELP": "CHAR", "PRDAT": "DATE"}},
                 "answers": [{"imports": {"I_TKNUM": "100200"}, "exports": {"E_TDLNR": "S1", "E_NETWR": 800},
                              "tables": {"T_DOSTAWY": [
                                  {"VBELN": "80012345", "NETWR": 300, "MWSKZ": "%1$s", "TPNUM": "0001", "MEINS": "KM", "EBELN": "4700000001",
                                   "EBELP": "00010", "PRDAT": "2024-04-01"},
                                  {"VBELN": "80012346", "NETWR": 500, "MWSKZ": "%1$s", "TPNUM": "0002", "MEINS": "KM", "EBELN": "4700000001",
                                   "EBELP": "00020", "PRDAT": "2024-04-01"}]}}]}
                """.formatted(vat));
        Map<String, Object> invoice = new HashMap<>();
        invoice.put("typ_faktury", "Z0");
        invoice.put("nr_sap_sprzedawcy", "S1");
        invoice.put("nr_zlecenia_t0", "100200;100200");
        invoice.put("nazwa_uslugi_t0", "Fracht Sulechów;Fracht Poznań");
        invoice.put("ilosc", "1;1");
        invoice.put("jm", "usł;usł");
        // 300.00 matches the first position, while 450.00 equals neither 300 nor 500, so the
        // second line stays unmatched.
        invoice.put("cena_netto", "300.00;450.00");
        invoice.put("wartosc_netto_t0", "300.00;450.00");
        invoice.put("status_parowania", ";");
        invoice.put("wartosc_faktury_netto_w", 750.0);

        Map<String, Object> context = match(invoice);

        assertEquals(PARTIAL, context.get("status_rozbieznosci"));
        assertEquals("TAK;", context.get("status_parowania"));
        assertEquals("Nie", context.get("zs_t1_r"));
        assertEquals("100200", context.get("nr_zlecenia_t1"));
        assertEquals("Fracht Sulechów", context.get("nazwa_uslugi_t1"));
        // The matched line takes the 300 position's VBELN, its MEINS as unit, and the year of its
        // PRDAT.
        assertEquals("80012345", context.get("zs_t1_dostawa"));
        assertEquals("KM", context.get("zs_t1_jp"));
        assertEquals("2024", context.get("zs_t1_rdm"));
        assertEquals("23%", context.get("stawka_vat_t1"));
    }

    @Test
    public void aRawMaterialInvoiceIsMatchedWithItsForestReceiptAndNeedsTheCertificateKeywords() throws Exception {
        JdbcTemplate jdbc = new JdbcTemplate(dataSource);
        // Maps the receipt's SAP material to article S2 AB. The invoice's nr_art S2AB has no space
        // and is still expected to match.
        jdbc.update("insert into pm_st_indeksy_zs (indeks_sap, indeks_lp) values (?, 'S2 AB')", "M-" + run);
        // The keyword row may already exist, so a conflict is ignored. The FSC in the invoice's
        // certyfikat is what satisfies the check.
        jdbc.update("insert into pm_st_certyfikat_sk (slowo_kluczowe) values ('FSC') on conflict do nothing");
        // Receipt KW/1 from D100 has one line: 10 units at 50, material document 4900000001, ANGNR
        // U/1 (which nr_umowy begins with) and order 4500000009.
        sap.function("Z_GET_KWITLESNY", """
                {"imports": {"I_KWIT": "CHAR"}, "exports": {"E_LIFNR": "CHAR", "E_DOSTAWA": "CHAR"},
                 "tables": {"T_KWIT": {"MATNR": "CHAR", "LFIMG": "BCD", "NETPR": "BCD", "BRTWR": "BCD", "MWSKZ": "CHAR", "MBLNR": "CHAR",
                                       "MJAHR": "CHAR", "MBLPO": "CHAR", "ANGNR": "CHAR", "EBELN": "CHAR", "EBELP": "CHAR", "MEINS": "CHAR"}},
                 "answers": [{"imports": {"I_KWIT": "KW/1"}, "exports": {"E_LIFNR": "D100", "E_DOSTAWA": "80050001"},
                              "tables": {"T_KWIT": [{"MATNR": "M-%1$s", "LFIMG": 10, "NETPR": 50, "BRTWR": 615, "MWSKZ": "%2$s",
                                                     "MBLNR": "4900000001", "MJAHR": "2024", "MBLPO": "0001", "ANGNR": "U/1",
                                                     "EBELN": "4500000009", "EBELP": "00010", "MEINS": "M3"}]}}]}
                """.formatted(run, vat));
        Map<String, Object> invoice = new HashMap<>();
        invoice.put("typ_faktury", "Z4");
        invoice.put("nr_sap_sprzedawcy", "D100");
        invoice.put("rabat", 0.0);
        invoice.put("nr_dokumentu_wydania", "KW/1");
        invoice.put("numer_pozycji", "1");
        invoice.put("nr_umowy", "U/1/2024");
        invoice.put("nr_art", "S2AB");
        invoice.put("ilosc", "10");
        invoice.put("jm", "m3");
        invoice.put("cena_netto", "50.00");
        invoice.put("wartosc_netto_t0", "500.00");
        invoice.put("status_parowania", "");
        invoice.put("wartosc_faktury_netto_w", 500.0);
        invoice.put("certyfikat", "FSC 100%");

        Map<String, Object> certified = match(invoice);
        // Quantity, price and value agree and the certificate contains FSC, so the line matches.
        // zs_t1_wzs is expected as 500 without decimals.
        assertEquals("BRAK ROZBIEŻNOŚCI.", certified.get("status_rozbieznosci"));
        assertEquals("TAK", certified.get("status_parowania"));
        assertEquals("4900000001", certified.get("zs_t1_ndm"));
        assertEquals("500", certified.get("zs_t1_wzs"));
        assertEquals("4500000009", certified.get("zs_t1_ndz"));

        invoice.put("certyfikat", "PEFC");
        // The same invoice in a new process, now with PEFC, holds no known keyword and is flagged
        // for the missing certificate.
        assertEquals("BRAK CERTYFIKATU.", match(invoice).get("status_rozbieznosci"));

        invoice.put("rabat", 2.5);
        // zs_t1_cjs is the price after rabat percent off: 50 × (1 − 2.5 / 100) = 48.75, and 50 ×
        // (1 − 12.3 / 100) = 43.85.
        assertEquals("48.75", match(invoice).get("zs_t1_cjs"));
        invoice.put("rabat", 12.3);
        assertEquals("43.85", match(invoice).get("zs_t1_cjs"));
    }
}
