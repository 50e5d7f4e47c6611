/*
 * Runs EksportDanychDoSAP against a SapFolder stub of BAPI_INCOMINGINVOICE_CREATE. It checks the
 * recorded call and what the step writes back: status_eksportu, the document number and fiscal
 * year, and a process comment. Invoice table variables hold one value per row, separated by
 * semicolons, so the same position across columns describes one row. The stub's answers are keyed
 * on REF_DOC_NO, so each invoice number chooses a success, an error or a warning return.
 */
package com.valdador.pwfl.util.extension.P0076.proces.faktur.automatic.ExportFaktur;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.valdador.pwfl.ContextTest;
import com.valdador.pwfl.util.FinderFactory;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.util.extension.P0076.rfc.SapFolder;
import com.valdador.pwfl.workflow.process.Comment;
import com.valdador.pwfl.workflow.process.ProcessService;
import com.valdador.pwfl.workflow.process.util.ProcessBuilderDefinition;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.sql.DataSource;

import org.enhydra.shark.Shark;
import org.enhydra.shark.api.internal.toolagent.AppParameter;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.transaction.annotation.Transactional;

/** The engine runs EksportDanychDoSAP at the invoice's "eksport_danych_do_sap" task. */
@Transactional
public class EksportDanychDoSAPTest extends ContextTest {

    @Rule
    public SapFolder sap = new SapFolder();

    @Autowired
    private ProcessService processService;

    @Autowired
    private DataSource dataSource;

    /**
     * A supplier number unique per test instance, so the account row inserted in setUp is not
     * mixed up with rows from other runs.
     */
    private final String nrSap = "D" + System.nanoTime() % 100000000;

    @Before
    public void setUp() throws Exception {
        JdbcTemplate jdbc = new JdbcTemplate(dataSource);
        // The typkonta 0002 of this account is expected back as PARTNER_BK in the header.
        jdbc.update("insert into pm_st_rachunek (iban, account_number, suppliernumber, corporategroupid, typkonta) values ('PL1', '', ?, '', '0002')",
                nrSap);
        // The unit row may already exist, so a conflict is ignored. It maps the invoice unit szt.
        // to ST for BASE_UOM and PO_UNIT.
        jdbc.update("insert into pm_st_jednostki_miar (handlowo, jedn_sap) values ('szt.', 'ST') on conflict do nothing");
        // FV/ERR gets an error row, FV/EW gets an error beside a warning, and FV/W gets only a
        // warning plus a document number. The last answer names no imports and serves every other
        // invoice number with 5105600001.
        sap.function("BAPI_INCOMINGINVOICE_CREATE", """
                {"write": true,
                 "imports": {"HEADERDATA": {"DOC_TYPE": "CHAR", "DOC_DATE": "DATE", "PSTNG_DATE": "DATE", "REF_DOC_NO": "CHAR",
                                            "COMP_CODE": "CHAR", "CURRENCY": "CHAR", "GROSS_AMOUNT": "BCD", "CALC_TAX_IND": "CHAR",
                                            "PMNTTRMS": "CHAR", "PARTNER_BK": "CHAR", "PMNT_BLOCK": "CHAR", "VATDATE": "DATE",
                                            "DEL_COSTS": "BCD"}},
                 "exports": {"INVOICEDOCNUMBER": "CHAR", "FISCALYEAR": "NUM"},
                 "tables": {"ITEMDATA": {"INVOICE_DOC_ITEM": "CHAR", "PO_NUMBER": "CHAR", "PO_ITEM": "CHAR", "REF_DOC": "CHAR",
                                         "REF_DOC_YEAR": "CHAR", "REF_DOC_IT": "CHAR", "ITEM_AMOUNT": "BCD", "QUANTITY": "BCD", "PO_UNIT": "CHAR"},
                            "GLACCOUNTDATA": {"INVOICE_DOC_ITEM": "CHAR", "ITEM_AMOUNT": "BCD", "COSTCENTER": "CHAR", "GL_ACCOUNT": "CHAR",
                                              "TAX_CODE": "CHAR", "QUANTITY": "BCD", "BASE_UOM": "CHAR"},
                            "TAXDATA": {"TAX_CODE": "CHAR", "TAX_AMOUNT": "BCD"},
                            "RETURN": {"TYPE": "CHAR", "MESSAGE": "CHAR"}},
                 "answers": [{"imports": {"HEADERDATA": {"REF_DOC_NO": "FV/ERR"}},
                              "tables": {"RETURN": [{"TYPE": "E", "MESSAGE": "Okres księgowy zamknięty"}]}},
                             {"imports": {"HEADERDATA": {"REF_DOC_NO": "FV/EW"}},
                              "tables": {"RETURN": [{"TYPE": "E", "MESSAGE": "Dostawca zablokowany"}, {"TYPE": "W", "MESSAGE": "Termin"}]}},
                             {"imports": {"HEADERDATA": {"REF_DOC_NO": "FV/W"}}, "exports": {"INVOICEDOCNUMBER": "5105600002", "FISCALYEAR": "2024"},
                              "tables": {"RETURN": [{"TYPE": "W", "MESSAGE": "Termin"}]}},
                             {"exports": {"INVOICEDOCNUMBER": "5105600001", "FISCALYEAR": "2024"}}]}
                """);
    }

    /**
     * Fields every invoice type shares. blokada_platnosci TAK is expected as PMNT_BLOCK 4, and
     * oblicz_vat_automatyczni NIE as an empty CALC_TAX_IND.
     */
    private Map<String, Object> invoice(String typ, String nrFaktury) {
        Map<String, Object> invoice = new HashMap<>();
        invoice.put("typ_faktury", typ);
        invoice.put("nr_faktury", nrFaktury);
        invoice.put("skrocony_nr_faktury", "");
        invoice.put("data_wystawienia_faktur", "2024-05-06");
        invoice.put("data_ksiegowania", "2024-05-12");
        invoice.put("data_vat", "2024-05-10");
        invoice.put("kod_spolki", "1000");
        invoice.put("kod_waluty", "PLN");
        invoice.put("kurs_waluty", 1.0);
        invoice.put("wartosc_faktury_brutto", 246.0);
        invoice.put("wartosc_faktury_brut_w", 123.0);
        invoice.put("oblicz_vat_automatyczni", "NIE");
        invoice.put("nr_sap_sprzedawcy", nrSap);
        invoice.put("opis_dokumentu", "Usługi");
        invoice.put("kod_warunku_platnosci", "K014");
        invoice.put("blokada_platnosci", "TAK");
        return invoice;
    }

    private String export(Map<String, Object> invoice) throws Exception {
        String processId = processService.createProcess(new ProcessBuilderDefinition("st_faktury", "admin", null, "stelmet_fakt", invoice));
        // The step gets the first open activity of the new process and the process id, with Trans
        // passed as null.
        String activityId = FinderFactory.getActivityFinder().findOpenedActivities(processId).get(0).getActivityId();
        EksportDanychDoSAP.execute(new AppParameter("Trans", null), new AppParameter("ActivityId", activityId),
                new AppParameter("ProcessId", processId));
        return processId;
    }

    private String lastComment(String processId) {
        List<Comment> comments = ServiceFactory.getCommentService().getCommentsForProcess(processId);
        // The last element of the list is read as the newest comment. A process without comments
        // throws IndexOutOfBoundsException.
        return comments.get(comments.size() - 1).getComment();
    }

    @Test
    public void aCostInvoiceIsBookedOnGlAccountsWithItsTaxPerCode() throws Exception {
        // Type Z3 books each row on a GL account, with rodzaj_kosztu as GL_ACCOUNT and mpk as
        // COSTCENTER.
        Map<String, Object> invoice = invoice("Z3", "FV/1/2024");
        invoice.put("rodzaj_kosztu", "401000;402000");
        invoice.put("mpk", "MPK10;MPK20");
        invoice.put("nazwa_artykulu", "Serwis;Części");
        invoice.put("zs_t1_ips", "1;2");
        invoice.put("zs_t1_jp", "szt.;szt.");
        invoice.put("zs_t1_wzs", "100.00;100.00");
        invoice.put("zs_t1_ksv", "I1;I1");
        invoice.put("kwota_podatku", "23.00;23.00");
        String processId = export(invoice);

        Map<String, Object> context = processService.getProcessContext(processId);
        assertEquals("WPROWADZONO DO SAP", context.get("status_eksportu"));
        assertEquals("5105600001", context.get("nr_dokumentu_sap"));
        assertEquals("2024", context.get("rok_fiskalny"));
        assertEquals("Numer faktury: 5105600001, rok fiskalny: 2024", lastComment(processId));
        String call = sap.calls("BAPI_INCOMINGINVOICE_CREATE").get(0);
        // Z3 sends wartosc_faktury_brutto, 246.0, as GROSS_AMOUNT, written with two decimals.
        assertTrue(call, call.contains("\"DOC_TYPE\":\"Z3\",\"DOC_DATE\":\"2024-05-06\",\"PSTNG_DATE\":\"2024-05-12\",\"REF_DOC_NO\":\"FV/1/2024\""));
        assertTrue(call, call.contains("\"GROSS_AMOUNT\":246.00,\"CALC_TAX_IND\":\"\",\"PMNTTRMS\":\"K014\",\"PARTNER_BK\":\"0002\","
                + "\"PMNT_BLOCK\":\"4\",\"VATDATE\":\"2024-05-10\""));
        // The second row is expected as item 000020, with QUANTITY 2 from zs_t1_ips and
        // ITEM_AMOUNT from zs_t1_wzs.
        assertTrue(call, call.contains("{\"INVOICE_DOC_ITEM\":\"000020\",\"ITEM_AMOUNT\":100.00,\"COSTCENTER\":\"MPK20\",\"GL_ACCOUNT\":\"402000\","
                + "\"TAX_CODE\":\"I1\",\"QUANTITY\":2,\"BASE_UOM\":\"ST\"}"));
        // Both rows use I1 with 23.00 in kwota_podatku, so a single TAXDATA entry is expected:
        // 23.00 + 23.00 = 46.00.
        assertTrue(call, call.contains("\"TAXDATA\":[{\"TAX_CODE\":\"I1\",\"TAX_AMOUNT\":46.00}]"));
        // A cost invoice sends no ITEMDATA row.
        assertTrue(call, !call.contains("ITEMDATA\":[{"));
    }

    /**
     * Three rows: an order line, a cost row on account 401000 and a transport row.
     * materialDocument fills only the first row's zs_t1_ndm, so an empty value leaves the order
     * line without a material document.
     */
    private Map<String, Object> goodsInvoice(String nrFaktury, String materialDocument) {
        Map<String, Object> invoice = invoice("Z5", nrFaktury);
        invoice.put("nr_zamowienia_t1", "4500000001;;");
        invoice.put("nr_pozycji_t1", "00010;;");
        invoice.put("zs_t1_ndm", materialDocument + ";;");
        invoice.put("zs_t1_rdm", "2024;;");
        invoice.put("zs_t1_pwdm", "0001;;");
        invoice.put("zs_t1_ksv", "I1;I1;I1");
        invoice.put("zs_t1_wp", "100.00;0.01;");
        invoice.put("zs_t1_wzs", ";;23.00");
        invoice.put("zs_t1_ip", "4;1;");
        invoice.put("zs_t1_jp", "szt.;szt.;");
        invoice.put("rodzaj_kosztu", ";401000;transport");
        invoice.put("mpk", ";MPK10;");
        return invoice;
    }

    @Test
    public void aGoodsInvoiceBooksOrderLinesAsItemsOtherCostsOnGlAccountsAndTransportAsDeliveryCosts() throws Exception {
        String processId = export(goodsInvoice("FV/3/2024", "5000000001"));

        assertEquals("WPROWADZONO DO SAP", processService.getProcessContext(processId).get("status_eksportu"));
        String call = sap.calls("BAPI_INCOMINGINVOICE_CREATE").get(0);
        // For Z5, GROSS_AMOUNT is 123.00, taken from wartosc_faktury_brut_w rather than the 246.0
        // of wartosc_faktury_brutto.
        assertTrue(call, call.contains("\"GROSS_AMOUNT\":123.00,"));
        // The transport row's zs_t1_wzs of 23.00 goes to DEL_COSTS instead of into a table.
        assertTrue(call, call.contains("\"DEL_COSTS\":23.00"));
        // Only the first row has an order number. It becomes item 000010, with zs_t1_wp as amount
        // and zs_t1_ip as quantity.
        assertTrue(call, call.contains("\"ITEMDATA\":[{\"INVOICE_DOC_ITEM\":\"000010\",\"PO_NUMBER\":\"4500000001\",\"PO_ITEM\":\"00010\","
                + "\"REF_DOC\":\"5000000001\",\"REF_DOC_YEAR\":\"2024\",\"REF_DOC_IT\":\"0001\",\"ITEM_AMOUNT\":100.00,\"QUANTITY\":4,"
                + "\"PO_UNIT\":\"ST\"}]"));
        // The 401000 row is expected as GL item 000001 with tax code XV instead of its own I1,
        // quantity 0 and an empty unit.
        assertTrue(call, call.contains("\"GLACCOUNTDATA\":[{\"INVOICE_DOC_ITEM\":\"000001\",\"ITEM_AMOUNT\":0.01,\"COSTCENTER\":\"MPK10\","
                + "\"GL_ACCOUNT\":\"401000\",\"TAX_CODE\":\"XV\",\"QUANTITY\":0,\"BASE_UOM\":\"\"}]"));
    }

    @Test
    public void theTransportRowsOfAGoodsInvoiceAreSummedIntoItsDeliveryCosts() throws Exception {
        Map<String, Object> invoice = goodsInvoice("FV/5/2024", "5000000001");
        // Appending a semicolon to each of these columns adds an empty fourth row. The explicit
        // values below turn that row into a second transport row.
        for (String column : new String[] {"nr_zamowienia_t1", "nr_pozycji_t1", "zs_t1_ndm", "zs_t1_rdm", "zs_t1_pwdm", "zs_t1_wp", "zs_t1_ip",
                "zs_t1_jp", "mpk"}) {
            invoice.put(column, invoice.get(column) + ";");
        }
        invoice.put("zs_t1_ksv", "I1;I1;I1;I1");
        invoice.put("zs_t1_wzs", ";;23.00;7.00");
        invoice.put("rodzaj_kosztu", ";401000;transport;transport");
        export(invoice);

        String call = sap.calls("BAPI_INCOMINGINVOICE_CREATE").get(0);
        // The transport rows are summed: 23.00 + 7.00 = 30.00.
        assertTrue(call, call.contains("\"DEL_COSTS\":30.00"));
    }

    @Test
    public void aRefusedExportIsMarkedAsFailedWithTheReasonInAComment() throws Exception {
        // An empty material document on the order line stops the export, with a comment naming the
        // missing number.
        String incomplete = export(goodsInvoice("FV/4/2024", ""));
        assertEquals("BŁĄD PODCZAS EKSPORTU", processService.getProcessContext(incomplete).get("status_eksportu"));
        assertTrue(lastComment(incomplete).contains("nie zawiera informacji o numerze dokumentu materiałowego"));
        Map<String, Object> noGross = invoice("Z3", "FV/6/2024");
        // A zero gross amount is also refused, with 'Kwota brutto' in the comment.
        noGross.put("wartosc_faktury_brutto", 0.0);
        String zero = export(noGross);
        assertEquals("BŁĄD PODCZAS EKSPORTU", processService.getProcessContext(zero).get("status_eksportu"));
        assertTrue(lastComment(zero).contains("'Kwota brutto'"));
        // Neither refusal reached SAP, so no call has been recorded at this point.
        assertTrue(sap.calls("BAPI_INCOMINGINVOICE_CREATE").isEmpty());

        // FV/ERR hits the answer with an E row, whose message, apart from surrounding whitespace,
        // is the whole comment.
        String refused = export(goodsInvoice("FV/ERR", "5000000001"));
        assertEquals("BŁĄD PODCZAS EKSPORTU", processService.getProcessContext(refused).get("status_eksportu"));
        assertEquals("Okres księgowy zamknięty", lastComment(refused).trim());

        // An unsupported invoice type is refused, with a comment naming the type in brackets.
        String unknown = export(invoice("Z9", "FV/5/2024"));
        assertEquals("BŁĄD PODCZAS EKSPORTU", processService.getProcessContext(unknown).get("status_eksportu"));
        assertTrue(lastComment(unknown).startsWith("Typ faktury [Z9] nie jest obsługiwany"));
    }

    @Test
    public void ignoredWarningsDoNotHideAnErrorBesideThem() throws Exception {
        // The Shark properties are shared by the whole engine, so the previous value, or FALSE
        // when unset, is put back in finally.
        Properties properties = Shark.getInstance().getProperties();
        String previous = properties.getProperty("ShouldBapiIgnoreWarnings", "FALSE");
        properties.setProperty("ShouldBapiIgnoreWarnings", "true");
        try {
            // Even with warnings ignored, the E row beside the W row fails the export, and its
            // message leads the comment.
            String refused = export(invoice("Z3", "FV/EW"));
            assertEquals("BŁĄD PODCZAS EKSPORTU", processService.getProcessContext(refused).get("status_eksportu"));
            assertTrue(lastComment(refused).startsWith("Dostawca zablokowany"));

            // A return with only a W row is accepted, and the document number from its answer is
            // written.
            assertEquals("5105600002", processService.getProcessContext(export(invoice("Z3", "FV/W"))).get("nr_dokumentu_sap"));
        } finally {
            properties.setProperty("ShouldBapiIgnoreWarnings", previous);
        }
    }
}
