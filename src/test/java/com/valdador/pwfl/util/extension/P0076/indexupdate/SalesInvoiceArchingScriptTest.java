/*
 * Tests SalesInvoiceArchingScript, which is registered as a script action on the Faktury sprzedaży
 * class for the add-document-to-process event. setUp loads canned remote function answers into the
 * sap rule, fills dictionary tables once and makes sure the document classes exist. archive starts
 * an st_faktury process and attaches the invoice, which the test expects to run the script. The
 * script is expected to fill the invoice indexes, update the related BL, CMR and transport order
 * documents, and start an outgoing correspondence process. The tests reload the documents and read
 * that process's context to check the results.
 */
package com.valdador.pwfl.util.extension.P0076.indexupdate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.talrarex.struts.action.ArchiveTestSupport;
import com.talrarex.util.documents.DocumentEventTypes;
import com.talrarex.util.documents.handlers.DocumentHandlerTypes;
import com.valdador.pwfl.archive.DocumentClass;
import com.valdador.pwfl.archive.DocumentClassIndex;
import com.valdador.pwfl.archive.WfDocument;
import com.valdador.pwfl.util.FinderFactory;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.util.extension.P0076.rfc.SapFolder;
import com.valdador.pwfl.workflow.process.ProcessService;
import com.valdador.pwfl.workflow.process.util.ProcessBuilderDefinition;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import javax.sql.DataSource;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;

public class SalesInvoiceArchingScriptTest extends ArchiveTestSupport {

    /**
     * Indexes given to the invoice class only when it is first created.
     */
    private static final String[] INVOICE_INDEXES = {"Numer faktury", "Kanał wysłania", "Jednostka gospodarcza", "Waluta", "Kurs waluty",
        "Płatnik", "Zleceniodawca", "Data faktury", "Wartość netto dokumentu", "Stawka podatku VAT", "Nr zlecenia transportowego", "Nr BL",
        "Nr CMR", "Data sprzedaży", "Nr faktury zakupu", "Nazwa zleceniodawcy", "NIP płatnika", "NIP zleceniodawcy", "Nazwa płatnika",
        "Nazwa adresata", "Adres", "Kod pocztowy", "Miejscowość", "Kraj", "Osoba rejestrująca"};

    /**
     * As a JUnit rule it is set up and torn down around each test, so sapData registers the
     * functions again in every setUp.
     */
    @Rule
    public SapFolder sap = new SapFolder();

    @Autowired
    private DataSource dataSource;

    @Autowired
    private ProcessService processService;

    /**
     * Nine digits for a non-negative nanoTime; a nanoTime ending in 12345678 gives 112345678. This
     * keeps the lookup in archive unique across runs.
     */
    private final String number = String.valueOf(100000000L + System.nanoTime() % 100000000L);

    /**
     * A second number, answered by the second canned answer, whose company is not in pm_st_spolki.
     */
    private final String numberOfUnknownCompany = number + "1";

    private DocumentClass invoices;

    private DocumentClass bl;

    private DocumentClass cmr;

    private DocumentClass orders;

    /**
     * Returns an existing class of that name with its indexes loaded and ignores indexNames, so
     * changing the list here does not alter a class made by an earlier run. New classes go to
     * archive directory 1 and get string indexes.
     */
    private static DocumentClass documentClass(String name, String... indexNames) {
        if (ServiceFactory.getDocumentClassService().getDocumentClass(name) != null) {
            return ServiceFactory.getDocumentClassService().getDocumentClass(name, "indexes");
        }
        DocumentClass documentClass = new DocumentClass();
        documentClass.setName(name);
        documentClass.setDirectory(ServiceFactory.getArchiveStorageService().getDirectory(1L));
        ServiceFactory.getDocumentClassService().createDocumentClass(documentClass);
        for (String indexName : indexNames) {
            DocumentClassIndex index = new DocumentClassIndex();
            index.setName(indexName);
            index.setType("string");
            ServiceFactory.getDocumentClassService().addIndexToDocumentClass(documentClass.getId(), index);
        }
        return ServiceFactory.getDocumentClassService().get(documentClass.getId(), "indexes");
    }

    /**
     * Fetches the document again so that index values written by the script after attaching are
     * visible.
     */
    private static WfDocument reload(WfDocument document) {
        return FinderFactory.getDocumentFinder().getDocument(document.getId(), document.getDocumentClassId());
    }

    /**
     * Splits a comma-joined value into a set, so the checks do not depend on the order of the
     * values; a non-String value throws ClassCastException.
     */
    private static HashSet<String> set(Object joined) {
        return new HashSet<>(Arrays.asList(((String) joined).split(",")));
    }

    private void sapData() throws Exception {
        // Declares the function's parameter types followed by canned answers chosen by the I_VBELN
        // import. formatted fills %1$s and %2$s with the two invoice numbers. The first answer has
        // two positions under the same transport 0000100; the second has only a minimal header
        // with an unknown company.
        sap.function("Z_GET_FAKTURA", """
                {"imports": {"I_VBELN": "CHAR"},
                 "exports": {"E_HEADER": {"BUKRS": "CHAR", "WAERK": "CHAR", "KURRF": "BCD", "KUNRG": "CHAR", "KUNAG": "CHAR",
                                          "FKDAT": "DATE", "NETWR": "BCD", "ERNAM": "CHAR"},
                             "E_ADDRESS": {"NAME1": "CHAR", "NAME2": "CHAR", "NAME3": "CHAR", "NAME4": "CHAR", "STRAS": "CHAR",
                                           "STRS2": "CHAR", "PSTLZ": "CHAR", "ORT01": "CHAR", "ORT02": "CHAR", "LAND1": "CHAR"}},
                 "tables": {"T_POSITIONS": {"POSNR": "CHAR", "VGBEL": "CHAR", "TKNUM": "CHAR", "NETWR": "BCD"}},
                 "answers": [{"imports": {"I_VBELN": "%1$s"},
                              "exports": {"E_HEADER": {"BUKRS": "X12", "WAERK": "EUR", "KURRF": 4.3, "KUNRG": "X12K1", "KUNAG": "X12K2",
                                                       "FKDAT": "2024-03-05", "NETWR": 250.5, "ERNAM": "JKOWALSKI"},
                                          "E_ADDRESS": {"NAME1": "Adresat z SAP", "STRAS": "Krótka 1", "PSTLZ": "99-999", "ORT01": "Sulechów"}},
                              "tables": {"T_POSITIONS": [{"POSNR": "10", "VGBEL": "0080000001", "TKNUM": "0000100", "NETWR": 100},
                                                         {"POSNR": "20", "VGBEL": "0080000002", "TKNUM": "0000100", "NETWR": 150.5}]}},
                             {"imports": {"I_VBELN": "%2$s"},
                              "exports": {"E_HEADER": {"BUKRS": "NIEZNANA", "KUNRG": "X12K1", "FKDAT": "2024-03-06", "ERNAM": "JKOWALSKI"}},
                              "tables": {"T_POSITIONS": [{"POSNR": "10"}]}}]}
                """.formatted(number, numberOfUnknownCompany));
        // The transport answer gives the carrier, the tax code X1 and the two deliveries with
        // their receiving customers; only X12K3 exists in the customer dictionary.
        sap.function("Z_GET_TRANSPORT", """
                {"imports": {"I_TKNUM": "CHAR"},
                 "exports": {"E_TDLNR": "CHAR", "E_MWSKZ": "CHAR"},
                 "tables": {"T_DOSTAWY": {"VBELN": "CHAR", "KUNWE": "CHAR"}},
                 "answers": [{"imports": {"I_TKNUM": "0000100"}, "exports": {"E_TDLNR": "SPED1", "E_MWSKZ": "X1"},
                              "tables": {"T_DOSTAWY": [{"VBELN": "0080000001", "KUNWE": "X12K3"}, {"VBELN": "0080000002", "KUNWE": "X12K4"}]}}]}
                """);
    }

    private void dictionaries() {
        JdbcTemplate jdbc = new JdbcTemplate(dataSource);
        // Company X12 is inserted last, so its presence means every earlier insert has been done.
        // If a run failed before reaching it, the next run inserts all the rows again.
        if (jdbc.queryForObject("select count(*) from pm_st_spolki where kod = 'X12'", Long.class) > 0) {
            return;
        }
        String klient = "insert into pm_st_klient (nrsap, spolka, typ, nazwa, nip, kodpocztowy, miasto, ulica) values (?, 'X12', 'O', ?, ?, ?, ?, ?)";
        jdbc.update(klient, "X12K1", "Płatnik SA", "111", "00-001", "Warszawa", "Długa 5");
        // This customer has a tax number but no address; the invoice test reads only its tax
        // number.
        jdbc.update(klient, "X12K2", "Zleceniodawca sp. z o.o.", "222", null, null, null);
        jdbc.update(klient, "X12K3", "Odbiorca", "333", "65-001", "Zielona Góra", "Prosta 1");
        jdbc.update("insert into pm_st_podatek (kod, opis, stawka) values ('X1', 'VAT 23%', '23')");
        jdbc.update("insert into pm_st_kw_kanal (nazwa, sposob_obslugi) values ('Fizyczny', 'Kancelaria')");
        jdbc.update("insert into pm_st_spolki (kod, nazwa, dziennik_kod) values ('X12', 'Zakład X12', 'XZ')");
        // The test expects this row's address and postal code, not those of customer X12K1, on the
        // invoice and in the correspondence.
        jdbc.update("insert into pm_st_kontrahent (nip, nazwa_fsp, adres_fsp, kod_pocztowy_fsp, miejscowosc_fsp, kraj_fsp)"
                + " values ('111', 'Płatnik SA', 'Pocztowa 2', '00-002', 'Warszawa', 'PL')");
    }

    @Before
    public void setUp() throws Exception {
        sapData();
        dictionaries();
        bl = documentClass("Dokumenty BL", "Nr dokumentu BL", "Przewoźnik", "Nazwa odbiorcy", "Adres odbiorcy", "NIP odbiorcy", "Nr CMR");
        cmr = documentClass("Dokumenty CMR", "Nr dokumentu CMR", "Przewoźnik", "Nr BL", "Nazwa odbiorcy", "Adres odbiorcy", "NIP odbiorcy");
        orders = documentClass("Zlecenie transportowe", "Nr dokumentu - zlecenia", "Nr BL", "Nr CMR");
        // The action row is inserted only when the class is created here, so repeated runs do not
        // register the script twice.
        if (ServiceFactory.getDocumentClassService().getDocumentClass("Faktury sprzedaży") == null) {
            DocumentClass created = documentClass("Faktury sprzedaży", INVOICE_INDEXES);
            new JdbcTemplate(dataSource).update("insert into pm_docclass_actions (docclass_id, name, source, type, value, value2)"
                    + " values (?, ?, ?, ?, 'st_faktury', ?)", created.getId(), DocumentEventTypes.ADD_DOCUMENT_TO_PROCESS,
                    DocumentEventTypes.ADD_DOCUMENT_TO_PROCESS, DocumentHandlerTypes.SCRIPT, SalesInvoiceArchingScript.class.getName());
        }
        // Loads the class again with its indexes, whether it was just created or already existed.
        invoices = documentClass("Faktury sprzedaży");
    }

    /**
     * Attaches on activity id a1 of a process started with no variables. The correspondence
     * process is then found through pm_idx_kw by the invoice number read back from the document;
     * queryForObject throws unless exactly one row matches.
     */
    private String archive(WfDocument invoice) {
        String processId = processService.createProcess(new ProcessBuilderDefinition("st_faktury", "admin", null, "stelmet_fakt", new HashMap<>()));
        ServiceFactory.getDocumentService().attachDocumentToProcess(invoice, "admin", processId, "a1");
        return new JdbcTemplate(dataSource).queryForObject("select processid from pm_idx_kw where opis_zawartosci = ?", String.class,
                reload(invoice).getIndexValue("Numer faktury"));
    }

    @Test
    public void archivingASalesInvoiceFillsTheIndexesOfItsDocumentsFromSapAndStartsItsOutgoingCorrespondence() throws Exception {
        // Only the number and the send channel are set; the channel row in pm_st_kw_kanal maps
        // Fizyczny to Kancelaria, which the correspondence is expected to carry.
        WfDocument invoice = document(invoices, "f", "Numer faktury", number, "Kanał wysłania", "Fizyczny");
        // The BL, CMR and order numbers correspond to the deliveries and the transport in the
        // canned answers, and the test expects the script to find these documents by them.
        WfDocument blDocument = document(bl, "b", "Nr dokumentu BL", "BL80000001");
        WfDocument cmrDocument = document(cmr, "c", "Nr dokumentu CMR", "CMR80000002");
        WfDocument order = document(orders, "z", "Nr dokumentu - zlecenia", "TR100");

        String correspondence = archive(invoice);

        WfDocument archived = reload(invoice);
        assertEquals("EUR", archived.getIndexValue("Waluta"));
        // The BCD rate 4.3 is expected as the text 4.3.
        assertEquals("4.3", archived.getIndexValue("Kurs waluty"));
        assertEquals("2024-03-05", archived.getIndexValue("Data faktury"));
        // Tax code X1 from the transport answer is replaced by its description from pm_st_podatek.
        assertEquals("VAT 23%", archived.getIndexValue("Stawka podatku VAT"));
        assertEquals("0000100", archived.getIndexValue("Nr zlecenia transportowego"));
        // The VGBEL values of both positions, joined with commas.
        assertEquals(new HashSet<>(Arrays.asList("0080000001", "0080000002")), set(archived.getIndexValue("Nr BL")));
        // The ordering party X12K2 is resolved to its tax number through pm_st_klient.
        assertEquals("222", archived.getIndexValue("NIP zleceniodawcy"));
        assertEquals("Płatnik SA", archived.getIndexValue("Nazwa płatnika"));
        assertEquals("Pocztowa 2", archived.getIndexValue("Adres"));
        // A missing purchase invoice number is stored as an empty string, not null.
        assertEquals("", archived.getIndexValue("Nr faktury zakupu"));

        WfDocument billOfLading = reload(blDocument);
        assertEquals("SPED1", billOfLading.getIndexValue("Przewoźnik"));
        assertEquals("Odbiorca", billOfLading.getIndexValue("Nazwa odbiorcy"));
        // The receiver address is built as postal code and city, then a comma, then the street.
        assertEquals("65-001 Zielona Góra, Prosta 1", billOfLading.getIndexValue("Adres odbiorcy"));
        assertEquals(set(archived.getIndexValue("Nr BL")), set(billOfLading.getIndexValue("Nr CMR")));
        // Delivery 0080000002 goes to X12K4, which is missing from the dictionary, so the CMR
        // receiver name stays empty.
        assertEquals("", reload(cmrDocument).getIndexValue("Nazwa odbiorcy"));
        assertEquals(set(archived.getIndexValue("Nr BL")), set(reload(order).getIndexValue("Nr CMR")));

        Map<String, Object> variables = processService.getProcessContext(correspondence);
        assertEquals("Kancelaria", variables.get("sposob_obslugi"));
        // The W prefix is followed by company X12's dziennik_kod XZ.
        assertTrue(((String) variables.get("id_dokumentu")).startsWith("WXZ"));
        assertEquals("Płatnik SA", variables.get("nazwa_firmy_lub_nazwisk"));
        assertEquals("111", variables.get("nip"));
        assertEquals("00-002", variables.get("kod_pocztowy"));
        // The creator login from the invoice header, lower-cased.
        assertEquals("jkowalski", variables.get("osoba_rejestrujaca_logi"));
        // The correspondence process carries the invoice itself as its first document.
        assertEquals(invoice.getId(), FinderFactory.getDocumentFinder().getDocumentsFromProcess(correspondence).get(0).getId());
    }

    @Test
    public void aCompanyMissingFromTheDictionaryIsLeftOutOfTheCorrespondence() throws Exception {
        String correspondence = archive(document(invoices, "f", "Numer faktury", numberOfUnknownCompany, "Kanał wysłania", "Fizyczny"));

        Map<String, Object> variables = processService.getProcessContext(correspondence);
        // The document date comes from the FKDAT of the second canned answer.
        assertEquals("2024-03-06", variables.get("data_dokumentu"));
        // The correspondence is still started, with an empty company, because NIEZNANA has no row
        // in pm_st_spolki.
        assertEquals("", variables.get("spolka"));
    }
}
