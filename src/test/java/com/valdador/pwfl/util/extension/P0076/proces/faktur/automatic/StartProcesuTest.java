/*
 * Drives StartProcesu end to end against the database and the workflow engine. setUp writes
 * dictionary rows keyed by a per-run suffix: invoice kind, supplier, company, currency, account
 * and payment term. scan() returns the raw values of a scanned invoice, and start() creates an
 * invoice process with them, runs the task on its open activity and returns the resulting context.
 * Each test asserts how the task cleaned, completed or classified those values, all inside the
 * test transaction.
 */
package com.valdador.pwfl.util.extension.P0076.proces.faktur.automatic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.talrarex.struts.action.ArchiveTestSupport;
import com.valdador.pwfl.archive.DocumentClass;
import com.valdador.pwfl.archive.WfDocument;
import com.valdador.pwfl.util.extension.P0076.rfc.SapFolder;
import com.valdador.pwfl.util.FinderFactory;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.workflow.process.ProcessService;
import com.valdador.pwfl.workflow.process.util.ProcessBuilderDefinition;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.enhydra.shark.api.internal.toolagent.AppParameter;
import org.hibernate.SessionFactory;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.transaction.annotation.Transactional;

/** The engine runs StartProcesu as the first task of an invoice process read from a scan. */
@Transactional
public class StartProcesuTest extends ArchiveTestSupport {

    /**
     * Tests declare a SAP function through function(name, json): its parameter types and the
     * exports and tables it answers for given import values.
     */
    @Rule
    public SapFolder sap = new SapFolder();

    @Autowired
    private ProcessService processService;

    @Autowired
    private DataSource dataSource;

    @Autowired
    private SessionFactory sessionFactory;

    /**
     * Up to eight digits of the nano clock, appended to every key written here so these rows do
     * not meet equal keys from other runs.
     */
    private final String run = String.valueOf(System.nanoTime() % 100000000);

    private final String nrSap = "D" + run;

    private final String warunek = "K0" + run;

    private JdbcTemplate jdbc;

    @Before
    public void setUp() {
        jdbc = new JdbcTemplate(dataSource);
        Integer kosztowa = jdbc.queryForObject("insert into pm_st_rodzaj_faktury (rodzaj_faktury, id_rodzaju_faktury, typ_faktury)"
                + " values ('Kosztowa', 'KO', 'Z3') returning id", Integer.class);
        jdbc.update("insert into pm_st_klient_rodzaj_faktury (nrsap, rodzaj_id) values (?, ?)", nrSap, kosztowa);
        // The dictionary name holds the run suffix, and scan() embeds it in the buyer text, which
        // the task is expected to resolve to this company's name and code.
        jdbc.update("insert into pm_st_spolki (kod, nazwa, nazwa_slownik) values (?, 'Stelmet Sp. z o.o.', ?)", "S" + run, "STELMET " + run);
        // Supplier found by its NIP. Its payment term, company code and responsible login feed the
        // expected values, and its null group is expected back as an empty string.
        jdbc.update("insert into pm_st_klient (nazwa, nip, nrsap, miasto, kodpocztowy, ulica, kraj, grupa, terminplatnosci, spolka, typ,"
                + " osobaodpowiedzialna) values ('Tartak', ?, ?, 'Zielona Góra', '65-001', 'Leśna 1', 'PL', null, ?, ?, 'D', 'admin')",
                "571-" + run, nrSap, warunek, "S" + run);
        // The currency code has no run suffix, so the row may already exist; on conflict do
        // nothing keeps the insert from failing then.
        jdbc.update("insert into pm_st_waluty (currency, opis) values ('EUR', 'Euro') on conflict do nothing");
        jdbc.update("insert into pm_st_rachunek (iban, account_number, suppliernumber, corporategroupid) values (?, '', ?, '')",
                "PL61109010140000071219812874", nrSap);
        // The scan leaves the term code empty, so this supplier's 14-day term is expected to be
        // used.
        jdbc.update("insert into pm_st_warunki_platnosci (kod, opis, iloscdni, typwarunku) values (?, '14 dni', '14', 'K')", warunek);
    }

    /**
     * Takes the first opened activity of the new process as the one the task runs for, and puts
     * processId into the returned map so a test can find documents attached to the process.
     */
    private Map<String, Object> start(Map<String, Object> read) {
        String processId = processService.createProcess(new ProcessBuilderDefinition("st_faktury", "admin", null, "stelmet_fakt", read));
        String activityId = FinderFactory.getActivityFinder().findOpenedActivities(processId).get(0).getActivityId();
        StartProcesu.execute(new AppParameter("Trans", null), new AppParameter("ActivityId", activityId),
                new AppParameter("ProcessId", processId));
        Map<String, Object> context = processService.getProcessContext(processId);
        context.put("processId", processId);
        return context;
    }

    /**
     * Values as a scan returns them: surrounding whitespace and a newline, lower case, a "PL "
     * prefix on the NIP, a doubled space, a label and street around the buyer name and a partial
     * account. Empty strings mark fields the task should fill.
     */
    private Map<String, Object> scan() {
        Map<String, Object> read = new HashMap<>();
        read.put("rodzaj_faktury", " kosztowa\n");
        read.put("nabywca", "Nabywca: STELMET " + run + " ul. Górna 2");
        read.put("nip_sprzedawcy", "PL 571-" + run);
        read.put("waluta", "eur ");
        read.put("sprzedawca", "Tartak  Leśny");
        read.put("data_wystawienia_faktur", "2024-05-06");
        read.put("data_wplywu_dokumentu", "2024-05-10");
        read.put("data_wykonania_uslugida", "2024-05-08");
        read.put("nr_barcode", "");
        read.put("nr_faktury", "FV/1/2024");
        read.put("zamowienie", "");
        read.put("konto_bankowe", "PL 61 1090-1014");
        read.put("kod_warunku_platnosci", "");
        read.put("podstawa_platnosci", "W");
        read.put("termin_platnosci", "");
        read.put("metoda_kasowa", "tak");
        read.put("forma_platnosci", "karta");
        read.put("dokument_korygujacy", "");
        read.put("osoba_weryfikujaca_logi", "admin");
        return read;
    }

    /**
     * The kind is trimmed and matched regardless of case. "PL " is dropped from the NIP, which
     * finds the supplier, its SAP number and an address joined as street, postcode city, country.
     * Yes/no and payment-form words become dictionary forms, logins become full names, and an
     * empty barcode means a paper source.
     */
    @Test
    public void theScannedCostInvoiceIsCompletedFromTheDictionaries() {
        Map<String, Object> context = start(scan());

        assertEquals("Kosztowa", context.get("rodzaj_faktury"));
        assertEquals("KO", context.get("id_rodzaju_faktury"));
        assertEquals("Z3", context.get("identyfikator_typu_fakt"));
        assertEquals("Stelmet Sp. z o.o.", context.get("nabywca"));
        assertEquals("S" + run, context.get("kod_spolki"));
        assertEquals("571-" + run, context.get("nip_sprzedawcy"));
        assertEquals(nrSap, context.get("nr_sap_sprzedawcy"));
        assertEquals("", context.get("grupa_kapitalowa"));
        assertEquals("Leśna 1, 65-001 Zielona Góra, PL", context.get("adres_sprzedawcy"));
        assertEquals("EUR - Euro", context.get("waluta"));
        assertEquals("EUR", context.get("kod_waluty"));
        assertEquals("Tartak Leśny", context.get("sprzedawca"));
        assertEquals("2024-05-06", context.get("data_kursu_waluty"));
        assertEquals("2024-05-10", context.get("data_vat"));
        assertEquals("PL61109010140000071219812874", context.get("konto_bankowe"));
        assertEquals(warunek, context.get("kod_warunku_platnosci"));
        // The 14 days are added to the issue date; the receipt or service date would land four or
        // two days later.
        assertEquals("2024-05-20", context.get("termin_platnosci"));
        assertEquals("TAK", context.get("metoda_kasowa"));
        assertEquals("NIE", context.get("sposob_rozliczenia_vat"));
        assertEquals("Karta płatnicza", context.get("forma_platnosci"));
        assertEquals("Administrator", context.get("osoba_weryfikujaca"));
        assertEquals("admin", context.get("osoba_merytoryczna_logi"));
        assertEquals("Administrator", context.get("osoba_merytoryczna"));
        assertEquals("Papier", context.get("zrodlo_wplywu"));
        assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(new Date()), context.get("data_rejestracji_faktur"));
        // The two-digit current year followed by six digits.
        assertTrue(((String) context.get("id_dokumentu")).matches(new SimpleDateFormat("yy").format(new Date()) + "\\d{6}"));
        assertEquals("BRAK DANYCH", context.get("odczyt_danych_status"));
    }

    /**
     * The supplier's link row is switched to a warehouse kind made here, and the scan names that
     * kind with an order number, so type Z5 must come from that kind's row.
     */
    @Test
    public void theSuppliersInvoiceKindIsTheOneItsRowNames() {
        Integer magazynowa = jdbc.queryForObject("insert into pm_st_rodzaj_faktury (rodzaj_faktury, id_rodzaju_faktury, typ_faktury)"
                + " values ('Magazynowa', 'MA', 'Z5') returning id", Integer.class);
        jdbc.update("update pm_st_klient_rodzaj_faktury set rodzaj_id = ? where nrsap = ?", magazynowa, nrSap);
        Map<String, Object> read = scan();
        read.put("rodzaj_faktury", "Magazynowa");
        read.put("zamowienie", "4500123456");

        Map<String, Object> context = start(read);

        assertEquals("Magazynowa", context.get("rodzaj_faktury"));
        assertEquals("Z5", context.get("identyfikator_typu_fakt"));
        assertEquals("admin", context.get("osoba_merytoryczna_logi"));
    }

    @Test
    public void aSecondInvoiceWithTheSameBarcodeIsADuplicateAndGetsTheScanPlacesRegistrar() {
        // Scan place whose code is the prefix of the barcodes below; its login is expected as the
        // registering person of the duplicate.
        jdbc.update("insert into pm_st_miejsce_skan (kod, login, miejsce, spolka) values ('Q7', 'admin', 'Sulechów', 'Stelmet')");
        Map<String, Object> first = scan();
        first.put("nr_barcode", "Q7" + run);
        assertEquals("BRAK DANYCH", start(first).get("odczyt_danych_status"));

        // Same barcode under another invoice number still makes the second a duplicate.
        Map<String, Object> second = scan();
        second.put("nr_barcode", "Q7" + run);
        second.put("nr_faktury", "FV/2/2024");
        Map<String, Object> context = start(second);

        assertEquals("DUPLIKAT", context.get("odczyt_danych_status"));
        assertEquals("admin", context.get("osoba_rejestrujaca_logi"));
    }

    /**
     * Both scans carry the bare barcode "E" and differ only in number; unlike the Q7 case, the
     * second is not marked a duplicate.
     */
    @Test
    public void invoicesReceivedByEmailAreNotDuplicatesOfEachOther() {
        Map<String, Object> first = scan();
        first.put("nr_barcode", "E");
        first.put("nr_faktury", "FV/E1/2024");
        start(first);

        Map<String, Object> second = scan();
        second.put("nr_barcode", "E");
        second.put("nr_faktury", "FV/E2/2024");
        assertEquals("BRAK DANYCH", start(second).get("odczyt_danych_status"));
    }

    @Test
    public void aSixCharacterOrderMakesATransportInvoiceWithTheCmrOfItsDeliveryAttached() throws Exception {
        jdbc.update("update pm_st_klient set osobaodpowiedzialna = '' where nrsap = ?", nrSap);
        jdbc.update("insert into pm_st_rodzaj_faktury (rodzaj_faktury, id_rodzaju_faktury, typ_faktury) values ('Transportowa', 'TR', 'Z0')");
        // Flushing and clearing the session makes the service load the class with its indexes from
        // the database, not from the session cache.
        Long cmrId = documentClass(false, "Nr dokumentu CMR").getId();
        sessionFactory.getCurrentSession().flush();
        sessionFactory.getCurrentSession().clear();
        DocumentClass cmr = ServiceFactory.getDocumentClassService().get(cmrId, "indexes");
        // Maps this class's CMR index to the process variable nr_cmr, which the task is expected
        // to fill from a found document.
        jdbc.update("insert into pm_st_ftr_param_wej (nazwa_klasy_dokumentow, nazwa_indeksu_w_archiwum, id_zmiennej_procesu)"
                + " values (?, 'Nr dokumentu CMR', 'nr_cmr')", cmr.getName());
        WfDocument document = document(cmr, "CMR", "Nr dokumentu CMR", "CMR80012345");
        // For transport 100200, SAP names carrier S1 and one delivery whose number, without
        // leading zeros, ends the CMR document's index value.
        sap.function("Z_GET_TRANSPORT", """
                {"imports": {"I_TKNUM": "CHAR"}, "exports": {"E_TDLNR": "CHAR"}, "tables": {"T_DOSTAWY": {"VBELN": "CHAR"}},
                 "answers": [{"imports": {"I_TKNUM": "100200"}, "exports": {"E_TDLNR": "S1"},
                              "tables": {"T_DOSTAWY": [{"VBELN": "0080012345"}]}}]}
                """);
        Map<String, Object> read = scan();
        read.put("rodzaj_faktury", "Transportowa");
        read.put("zamowienie", "100200");
        read.put("nr_zamowienia_t0", "100200");
        read.put("nazwa_indeksu", "Fracht");
        read.put("nr_cmr", "");

        Map<String, Object> context = start(read);

        // The six-digit order moves out of zamowienie and nr_zamowienia_t0 into nr_zlecenia_t0,
        // and the CMR number comes from the one document attached to the process.
        assertEquals("TR", context.get("id_rodzaju_faktury"));
        assertEquals("Z0", context.get("identyfikator_typu_fakt"));
        assertEquals("", context.get("zamowienie"));
        assertEquals("", context.get("nr_zamowienia_t0"));
        assertEquals("100200", context.get("nr_zlecenia_t0"));
        assertEquals("Fracht", context.get("nazwa_uslugi_t0"));
        assertEquals("CMR80012345", context.get("nr_cmr"));
        List<WfDocument> attached = FinderFactory.getDocumentFinder().getDocumentsFromProcess((String) context.get("processId"));
        assertEquals(1, attached.size());
        assertEquals(document.getId(), attached.get(0).getId());
    }
}
