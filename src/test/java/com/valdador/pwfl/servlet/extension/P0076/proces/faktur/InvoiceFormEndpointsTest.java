/*
 * Exercises the invoice form's custom endpoints through MockMvc, setting the servlet path to the
 * whole request path so each one is matched as an exact pattern. Most requests go through send(),
 * which packs name/value pairs into one JSON object in the "jSon" parameter. send() hands the
 * request to call(), which adds the admin session user and returns the raw body. Each test seeds
 * its own reference rows with keys ending in run, so they cannot clash with existing data, and the
 * class-level transaction rolls them back. The SapFolder rule supplies canned answers to remote
 * function calls.
 */
package com.valdador.pwfl.servlet.extension.P0076.proces.faktur;

import static org.junit.Assert.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.talrarex.struts.action.ArchiveTestSupport;
import com.valdador.pwfl.archive.DocumentClass;
import com.valdador.pwfl.util.FinderFactory;
import com.valdador.pwfl.util.extension.P0076.rfc.SapFolder;
import com.valdador.pwfl.util.extension.P0076.services.ZamowieniePozycjaService;
import com.valdador.pwfl.workflow.activity.ActivityService;
import com.valdador.pwfl.workflow.process.ProcessService;
import com.valdador.pwfl.workflow.process.util.ProcessBuilderDefinition;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import javax.sql.DataSource;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.context.WebApplicationContext;

/** The invoice form's calls to /custom/... and /client/..., mapped as exact patterns of the "api" dispatcher. */
@Transactional
public class InvoiceFormEndpointsTest extends ArchiveTestSupport {

    /**
     * Holds the remote function definitions registered with sap.function; as a JUnit rule it is
     * applied around each test.
     */
    @Rule
    public SapFolder sap = new SapFolder();

    @Autowired
    private WebApplicationContext context;

    @Autowired
    private DataSource dataSource;

    @Autowired
    private ProcessService processService;

    @Autowired
    private ActivityService activityService;

    @Autowired
    private ZamowieniePozycjaService zamowieniePozycjaService;

    private MockMvc mvc;

    private JdbcTemplate jdbc;

    /**
     * Up to eight digits from the clock, taken once per test instance and appended to every seeded
     * key.
     */
    private final String run = String.valueOf(System.nanoTime() % 100000000);

    @Before
    public void setUp() {
        mvc = MockMvcBuilders.webAppContextSetup(context).build();
        jdbc = new JdbcTemplate(dataSource);
    }

    /**
     * The servlet path is the whole path, so nothing is left as path info for the mapping to see.
     */
    private String call(String path, MockHttpServletRequestBuilder request) throws Exception {
        return mvc.perform(request.servletPath(path).sessionAttr("username", "admin")).andReturn().getResponse()
                .getContentAsString(StandardCharsets.UTF_8);
    }

    /**
     * pairs must alternate name and value; an odd count throws ArrayIndexOutOfBoundsException. For
     * example, send(p, "nrsap", "D1", "konto", "X") posts jSon={"nrsap":"D1","konto":"X"}, and
     * HashMap gives no key order.
     */
    private String send(String path, Object... pairs) throws Exception {
        Map<String, Object> json = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            json.put((String) pairs[i], pairs[i + 1]);
        }
        return call(path, post(path).param("jSon", new ObjectMapper().writeValueAsString(json)));
    }

    /**
     * This only works when the body is a JSON object, so tests whose endpoint can answer with a
     * bare value or an empty body compare the raw string instead.
     */
    private static Map<?, ?> map(String json) throws Exception {
        return new ObjectMapper().readValue(json, Map.class);
    }

    @Test
    public void theBankAccountIsCorrectOnlyWhenItIsOneOfTheSuppliers() throws Exception {
        // Registers one account for supplier "D"+run; the state check looks only at this pairing.
        jdbc.update("insert into pm_st_rachunek (iban, account_number, suppliernumber, corporategroupid) values ('PL61109010140000071219812874',"
                + " '', ?, '')", "D" + run);

        String path = "/custom/servlet/getCurrentBankAccountState";
        assertEquals("correct", map(send(path, "nrsap", "D" + run, "konto", "PL61109010140000071219812874")).get("state"));
        // Changing the check digits gives an account that is not registered for the supplier, so
        // the state is "incorrect".
        assertEquals("incorrect", map(send(path, "nrsap", "D" + run, "konto", "PL00109010140000071219812874")).get("state"));
    }

    /** Each call stores in transactions of its own, as outside a test. */
    @Test
    @Transactional(propagation = Propagation.NOT_SUPPORTED)
    public void downloadingPurchaseOrdersStoresTheirPositionsFromSap() throws Exception {
        // formatted fills each "%1$s" with run, giving orders "45"+run and "46"+run. Each answer
        // is chosen by its I_EBELN import and returns one position whose MENGE is a BCD quantity.
        sap.function("Z_GET_ZAMOWIENIE", """
                {"imports": {"I_EBELN": "CHAR"}, "exports": {"E_LIFNR": "CHAR"},
                 "tables": {"T_ZAMOWIENIE": {"EBELP": "CHAR", "MATNR": "CHAR", "MENGE": "BCD", "VBELN": "CHAR"}},
                 "answers": [{"imports": {"I_EBELN": "45%1$s"}, "exports": {"E_LIFNR": "D100"},
                              "tables": {"T_ZAMOWIENIE": [{"EBELP": "00010", "MATNR": "M-1", "MENGE": 4, "VBELN": "D1"}]}},
                             {"imports": {"I_EBELN": "46%1$s"}, "exports": {"E_LIFNR": "D100"},
                              "tables": {"T_ZAMOWIENIE": [{"EBELP": "00010", "MATNR": "M-2", "MENGE": 7, "VBELN": "D2"}]}}]}
                """.formatted(run));
        String path = "/custom/faktury/DownloadPurchaseOrders";

        // Several orders go in one request, separated by ';'.
        assertEquals(Boolean.TRUE, map(call(path, post(path).param("purchaseOrders", "45" + run + ";46" + run))).get("success"));
        // Downloading an order that is already stored succeeds again instead of failing.
        assertEquals(Boolean.TRUE, map(call(path, post(path).param("purchaseOrders", "45" + run))).get("success"));

        assertEquals("M-1", zamowieniePozycjaService.get("45" + run, "00010", "D1").getNrMaterialu());
        // compareTo ignores scale, so 7 and 7.000 read back from the BCD quantity compare as equal
        // where equals would not.
        assertEquals(0, new BigDecimal("7").compareTo(zamowieniePozycjaService.get("46" + run, "00010", "D2").getIloscZamowienia()));
    }

    @Test
    public void thePaymentConditionIsComparedWithTheSuppliersOne() throws Exception {
        jdbc.update("insert into pm_st_warunki_platnosci (kod, opis, iloscdni, typwarunku) values (?, '14 dni', '14', 'K')", "K0" + run);
        jdbc.update("insert into pm_st_warunki_platnosci (kod, opis, iloscdni, typwarunku) values (?, '30 dni', '30', 'K')", "K1" + run);
        // The supplier's own payment term is the K0 code; K1 exists but belongs to no supplier.
        jdbc.update("insert into pm_st_klient (nazwa, nip, nrsap, spolka, typ, terminplatnosci) values ('Tartak', ?, ?, 'S1', 'D', ?)",
                "571-" + run, "D" + run, "K0" + run);

        String path = "/custom/servlet/getCurrentPaymentConditionState";
        Map<?, ?> correct = map(send(path, "condition", "K0" + run, "nrsap", "D" + run, "nip", "571" + run, "partnership", "S1"));
        // Sending the supplier's own code gives "correct_condition". A known but different code
        // gives "discrepant_condition" and returns the supplier's code in correct_cond. An unknown
        // code gives "incorrect_condition".
        assertEquals("correct_condition", correct.get("cond_state"));
        Map<?, ?> discrepant = map(send(path, "condition", "K1" + run, "nrsap", "D" + run, "nip", "571" + run, "partnership", "S1"));
        assertEquals("discrepant_condition", discrepant.get("cond_state"));
        assertEquals("K0" + run, discrepant.get("correct_cond"));
        assertEquals("incorrect_condition",
                map(send(path, "condition", "K9" + run, "nrsap", "D" + run, "nip", "571" + run, "partnership", "S1")).get("cond_state"));
    }

    @Test
    public void processSynchronizationWritesTheTypedDataIntoTheOpenTasksMatchingTheCriteria() throws Exception {
        // Two invoice processes that differ only in nr_faktury; only the first one matches the
        // sync criteria.
        String matching = processService.createProcess(new ProcessBuilderDefinition("st_faktury", "admin", null, "stelmet_fakt",
                Map.of("nr_faktury", "FV/" + run)));
        String other = processService.createProcess(new ProcessBuilderDefinition("st_faktury", "admin", null, "stelmet_fakt",
                Map.of("nr_faktury", "FV/X" + run)));
        String path = "/client/procesSync";

        // dataType declares kurs_waluty a double, so the JSON integer 4 is stored as 4.0, while
        // the date-time value of data_ksiegowania is stored as its date part only.
        call(path, post(path).param("activityType", "start_procesu").param("processType", "st_faktury")
                .param("criteria", "{\"nr_faktury\":\"FV/" + run + "\"}")
                .param("data", "{\"status_eksportu\":\"WPROWADZONO DO SAP\",\"kurs_waluty\":4,\"data_ksiegowania\":\"2024-05-12T10:15:00\"}")
                .param("dataType", "{\"kurs_waluty\":\"double\"}"));

        Map<String, Object> synced = processService.getProcessContext(matching);
        assertEquals("WPROWADZONO DO SAP", synced.get("status_eksportu"));
        assertEquals(4.0, synced.get("kurs_waluty"));
        assertEquals("2024-05-12", synced.get("data_ksiegowania"));
        String activityId = FinderFactory.getActivityFinder().findOpenedActivities(matching).get(0).getActivityId();
        // The typed data reaches both the process context and the open task's own context.
        assertEquals("WPROWADZONO DO SAP", activityService.getActivityContext(matching, activityId).get("status_eksportu"));
        // The non-matching process keeps its variable at the empty string.
        assertEquals("", processService.getProcessContext(other).get("status_eksportu"));
    }

    @Test
    public void theDueDateOfAPaymentConditionCountsItsDaysFromTheIssueDate() throws Exception {
        jdbc.update("insert into pm_st_warunki_platnosci (kod, opis, iloscdni, typwarunku) values (?, '30 dni', '30', 'K')", "K0" + run);

        // The code is sent in lower case but found and returned in stored upper case. termin is
        // the issue date moved forward by the condition's 30 days (iloscdni).
        Map<?, ?> term = map(send("/custom/servlet/getCurrentContractTermData", "data_wystawienia", "2024-01-15", "kod_warunku", "k0" + run));

        assertEquals("K0" + run, term.get("kod_warunku"));
        assertEquals("2024-02-14", term.get("termin"));
    }

    @Test
    public void theDocumentsRequiredByTheChosenAgreementsAreJoinedInTheirOrder() throws Exception {
        // Each agreement process holds parallel ';'-joined lists: statuses, document names and
        // class names. "Nieznana" matches no document class.
        DocumentClass documentClass = documentClass(false);
        for (String number : new String[] {"A", "B"}) {
            Map<String, Object> agreement = new HashMap<>();
            agreement.put("numer_umowy", "UM/" + number + run);
            agreement.put("status", "Brak;Jest");
            agreement.put("nazwa_dokumentu", "Umowa " + number + ";Aneks");
            agreement.put("nazwa_klasy_dokumentu", documentClass.getName() + ";Nieznana");
            processService.createProcess(new ProcessBuilderDefinition("box_umowy", "admin", null, null, agreement));
        }

        // The result follows the order of the requested agreements (B before A), and the agreement
        // with no process (C) adds nothing.
        Map<?, ?> documents = map(send("/custom/servlet/getDocDataFromAgreements", "agreements", "UM/B" + run + ";UM/C" + run + ";UM/A" + run));

        assertEquals("Umowa B;Aneks;Umowa A;Aneks", documents.get("documents"));
        assertEquals("Brak;Jest;Brak;Jest", documents.get("states"));
        assertEquals(documentClass.getName() + ";Nieznana;" + documentClass.getName() + ";Nieznana", documents.get("classes"));
        // A class name with no document class yields an empty id, so classes_ids keeps one slot
        // per document.
        assertEquals(documentClass.getId() + ";;" + documentClass.getId() + ";", documents.get("classes_ids"));
    }

    @Test
    public void theExchangeRateIsTheLastOnePublishedOnOrBeforeTheDate() throws Exception {
        // "C" plus at most six digits of run, so the code is never longer than seven characters.
        String currency = "C" + run.substring(0, Math.min(6, run.length()));
        jdbc.update("insert into pm_cuf_currencyexchangerate (code, date, rate) values (?, date '2024-05-09', 4.3215), (?, date '2024-05-13', 4.4)",
                currency, currency);

        String path = "/custom/servlet/getExchangeRate";
        // A date between the two publications gets the earlier rate, and the exact publication
        // date gets that day's rate, printed without trailing zeros. A date before any publication
        // gives an empty body, which is why raw strings are compared.
        assertEquals("4.3215", send(path, "currency", currency, "date", "2024-05-12"));
        assertEquals("4.4", send(path, "currency", currency, "date", "2024-05-13"));
        assertEquals("", send(path, "currency", currency, "date", "2024-05-08"));
    }

    @Test
    public void netAndGrossValuesAreConvertedByTheRateInTheTypesDirection() throws Exception {
        String path = "/custom/servlet/getNetGrossResult";
        // OTHER_NET multiplies: 10.00 × 4.3215 = 43.215, rounded to two places as 43.22, and the
        // type is echoed back.
        Map<?, ?> toPln = map(send(path, "type", "OTHER_NET", "rate", "4.3215", "value", "10.00"));
        assertEquals("43.22", toPln.get("value"));
        assertEquals("OTHER_NET", toPln.get("type"));
        // PLN_GROSS divides: 100 / 4.30 = 23.2558…, shown as 23.26. The unknown type "EUR", sent
        // with a numeric rate, gets an empty body.
        assertEquals("23.26", map(send(path, "type", "PLN_GROSS", "rate", "4.30", "value", "100")).get("value"));
        assertEquals("", send(path, "type", "EUR", "rate", 4, "value", "100.00"));
    }
}
