/*
 * Runs the shipped processes end to end against the shared database, using the ArchiveTestSupport
 * base for document classes and documents. setUp builds mvc and jdbc before each test. The create,
 * openedTask, variable and accept helpers then start a process, read where it stands, and accept
 * its current task as admin. Rows these tests insert into pm_st_spolki and usertable are not
 * removed afterwards, so names, codes, barcodes, logins and numbers carry the run suffix to keep
 * repeated runs from colliding.
 */
package com.valdador.pwfl.workflow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.talrarex.struts.action.ArchiveTestSupport;
import com.valdador.pwfl.archive.DocumentClass;
import com.valdador.pwfl.archive.WfDocument;
import com.valdador.pwfl.util.FinderFactory;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.workflow.activity.ActivityFinder;
import com.valdador.pwfl.workflow.process.Process;
import com.valdador.pwfl.workflow.process.ProcessService;
import com.valdador.pwfl.workflow.process.util.ProcessBuilderDefinition;
import com.valdador.util.extension.P0076.procesumow.plannedtasks.SendNotificationAboutEndAgreement;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import javax.sql.DataSource;

import org.junit.Before;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.context.WebApplicationContext;

/** Each shipped process passes its automatic steps by itself: created through ProcessService, its tasks accepted through /api/form/accept. */
public class AutomaticActivitiesTest extends ArchiveTestSupport {

    @Autowired
    private WebApplicationContext context;

    @Autowired
    private DataSource dataSource;

    @Autowired
    private ProcessService processService;

    @Autowired
    private ActivityFinder activityFinder;

    private MockMvc mvc;

    private JdbcTemplate jdbc;

    /**
     * Takes the last eight decimal digits of nanoTime. For example, 1234567890123 gives
     * "67890123". JUnit builds a new instance for each test, so each test gets its own value.
     */
    private final String run = String.valueOf(System.nanoTime() % 100000000);

    @Before
    public void setUp() {
        mvc = MockMvcBuilders.webAppContextSetup(context).build();
        jdbc = new JdbcTemplate(dataSource);
    }

    /**
     * nameValues alternate a String name and its value. An odd count throws
     * ArrayIndexOutOfBoundsException at the last name. A repeated name keeps its last value.
     */
    private String create(String processDefId, String packageId, Object... nameValues) {
        Map<String, Object> variables = new HashMap<>();
        for (int i = 0; i < nameValues.length; i += 2) {
            variables.put((String) nameValues[i], nameValues[i + 1]);
        }
        return processService.createProcess(new ProcessBuilderDefinition(processDefId, "admin", null, packageId, variables));
    }

    /**
     * Returns the definition id of the first opened activity, not its instance id. It throws
     * IndexOutOfBoundsException when nothing is open, for example after completion.
     */
    private String openedTask(String processId) {
        return activityFinder.findOpenedActivities(processId).get(0).getActivityDefinitionId();
    }

    /**
     * Reads the variable from the process context. An unknown name gives null.
     */
    private Object variable(String processId, String name) {
        return processService.getProcessContext(processId).get(name);
    }

    /** Accepts the process's open task as admin through the form API, posting the variables. */
    private void accept(String processId, String processDefId, String... nameValues) throws Exception {
        MockHttpSession session = new MockHttpSession();
        session.setAttribute("username", "admin");
        // The activity id is looked up on every call, so repeated calls accept whichever task is
        // open at that moment. The process definition id is sent as the #processDefId parameter.
        MockHttpServletRequestBuilder request = post("/api/form/accept").servletPath("/api").session(session).param("processId", processId)
                .param("activityId", activityFinder.findOpenedActivities(processId).get(0).getActivityId()).param("actionName", "accept")
                .param("#processDefId", processDefId);
        for (int i = 0; i < nameValues.length; i += 2) {
            // Every variable goes out as a request parameter string. The server converts values
            // such as "2" to the variable's type.
            request.param(nameValues[i], nameValues[i + 1]);
        }
        String answer = mvc.perform(request).andExpect(status().isOk()).andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8);
        // The raw answer is the assertion message, so a failure shows the server's reply.
        assertTrue(answer, new ObjectMapper().readTree(answer).get("success").asBoolean());
    }

    @Test
    public void aLabelGetsItsWeekThenItsNumbersAndCompletes() throws Exception {
        String processId = create("etykiety", "stelmet_etykiety");
        // tydzien is filled in when the process is created: it is the current week of the year
        // from the default-locale Calendar, stored as a String.
        assertEquals(String.valueOf(Calendar.getInstance().get(Calendar.WEEK_OF_YEAR)), variable(processId, "tydzien"));
        assertEquals("dane_etykiet", openedTask(processId));

        // Accepting dane_etykiet with all three fields lets the automatic pobierz_numer step run
        // and the process finish.
        accept(processId, "etykiety", "spolka_identyfikator", run, "typ_dokumentu_identyfik", "F", "liczba_kodow_do_wydruko", "2");

        // The number is the company id, then the type, then a six-digit counter. With run 67890123
        // it is 67890123F000001. The counter is 1 because no earlier document used this company
        // id.
        assertEquals(run + "F000001", variable(processId, "numer_dokumentu"));
        assertTrue(activityFinder.findOpenedActivities(processId).isEmpty());
        assertEquals(Process.STATE_COMPLETED, processService.getProcess(processId).getState());
    }

    @Test
    public void aLabelTaskThatFailsStaysOpen() throws Exception {
        String processId = create("etykiety", "stelmet_etykiety");

        // Without liczba_kodow_do_wydruko, the automatic step does not get past pobierz_numer.
        // That task stays open and numer_dokumentu keeps its empty value.
        accept(processId, "etykiety", "spolka_identyfikator", run, "typ_dokumentu_identyfik", "F");

        assertEquals("pobierz_numer", openedTask(processId));
        assertEquals("", variable(processId, "numer_dokumentu"));
    }

    @Test
    public void aScannedInvoiceIsStartedAndVerifiedAndASecondScanOfItsBarcodeIsADuplicate() {
        // Both processes share barcode QF plus run but differ in invoice number, so the second is
        // marked DUPLIKAT because of the barcode alone.
        String first = create("st_faktury", "stelmet_fakt", "nr_barcode", "QF" + run, "nr_faktury", "FV/" + run);
        String second = create("st_faktury", "stelmet_fakt", "nr_barcode", "QF" + run, "nr_faktury", "FV/D" + run);

        assertEquals("DANE KOMPLETNE", variable(first, "odczyt_danych_status"));
        assertEquals("weryfikacja_faktury", openedTask(first));
        assertEquals("DUPLIKAT", variable(second, "odczyt_danych_status"));
    }

    @Test
    public void anIncomingLetterGetsItsJournalNumberWhenItsRegistrationIsAccepted() throws Exception {
        String company = "Poczta " + run + " SA";
        // The company row carries journal code PQ. Its kod and nazwa hold the run suffix so they
        // are new on every run.
        jdbc.update("insert into pm_st_spolki (kod, nazwa, dziennik_kod) values (?, ?, 'PQ')", "PQ" + run, company);
        String processId = create("kp", "stelmet_pp");
        assertEquals("rejestracja_koresponden", openedTask(processId));

        // spolka is posted by name, which must match the inserted nazwa for the registration to
        // find the journal code.
        accept(processId, "kp", "spolka", company, "sposob_obslugi", "OBSŁUGA RĘCZNA", "zalogowany_login", "admin", "opis_dokumentu", "Pismo",
                "lista_loginow", "admin");

        // The expected id is P, then journal code PQ, then nine digits, for example PPQ000000123.
        // The id is also the assertion message.
        assertTrue((String) variable(processId, "id_dokumentu"), ((String) variable(processId, "id_dokumentu")).matches("PPQ\\d{9}"));
        assertEquals("obsluga_korespondencji", openedTask(processId));
        // The counter comes back as a Long, so 1L is compared, not 1.
        assertEquals(1L, variable(processId, "licznik_utworzonych_zad"));
    }

    @Test
    public void anIncomingLetterWhoseCaseTheProjectModuleRefusesIsStillRegistered() throws Exception {
        String company = "Odmowa" + run + " SA";
        jdbc.update("insert into pm_st_spolki (kod, nazwa, dziennik_kod) values (?, ?, 'PR')", "PR" + run, company);
        String processId = create("kp", "stelmet_pp");

        // zalogowany_login is a login that exists nowhere. Registration must still number the
        // letter, set ZAREJESTROWANA and open obsluga_korespondencji.
        accept(processId, "kp", "spolka", company, "sposob_obslugi", "OBSŁUGA RĘCZNA", "zalogowany_login", "nieznany" + run,
                "opis_dokumentu", "Pismo", "lista_loginow", "admin");

        assertTrue((String) variable(processId, "id_dokumentu"), ((String) variable(processId, "id_dokumentu")).matches("PPR\\d{9}"));
        assertEquals("ZAREJESTROWANA", variable(processId, "status"));
        assertEquals("obsluga_korespondencji", openedTask(processId));
    }

    @Test
    public void anOutgoingLetterGetsItsJournalNumberWhenItsOrderIsAccepted() throws Exception {
        String company = "Nadawca " + run + " SA";
        jdbc.update("insert into pm_st_spolki (kod, nazwa, dziennik_kod) values (?, ?, 'WQ')", "WQ" + run, company);
        // Here sposob_obslugi is given when the process is created, so the accept call only needs
        // spolka.
        String processId = create("kw", "stelmet_poczta_wychodza", "sposob_obslugi", "OBSŁUGA RĘCZNA");
        assertEquals("zadanie_1", openedTask(processId));

        accept(processId, "kw", "spolka", company);

        // An outgoing letter's id is W, then journal code WQ, then nine digits.
        assertTrue((String) variable(processId, "id_dokumentu"), ((String) variable(processId, "id_dokumentu")).matches("WWQ\\d{9}"));
        assertEquals("przygotowanie_do_wyslan", openedTask(processId));
    }

    @Test
    public void aContractRegisteredWithItsRegistrationFieldsOnlyGetsTheEndOfContractMail() throws Exception {
        // A dynamic port keeps the SMTP server from clashing with one already running. It is
        // stopped in finally even when an assertion fails.
        GreenMail greenMail = new GreenMail(ServerSetupTest.SMTP.dynamicPort());
        greenMail.start();
        try {
            // Each call upserts a system parameter, pointing the default mail handler at the
            // GreenMail server and setting the sender address.
            parameter("DEFAULTMAILMESSAGEHANDLER_SMTPMAILSERVER", "localhost");
            parameter("DEFAULTMAILMESSAGEHANDLER_SMTPPORTNO", String.valueOf(greenMail.getSmtp().getPort()));
            parameter("DEFAULTMAILMESSAGEHANDLER_EMAIL", "workflow@localhost");
            // The template is a temporary file with @numer_umowy@ and @kontrahent@ placeholders.
            // Its path is registered under notificationAboutEndAgreement and removed from the
            // table in finally.
            File template = File.createTempFile("umowa", ".html");
            Files.write(template.toPath(), "<p>Umowa @numer_umowy@ @kontrahent@</p>".getBytes(StandardCharsets.UTF_8));
            jdbc.update("insert into pm_document_templates (name, template_path) values ('notificationAboutEndAgreement', ?)", template.getPath());
            // The objectid is max plus one, computed in the same statement, or 1 on an empty
            // table. The mail domain holds the run suffix so the count below sees only this run's
            // message.
            jdbc.update("insert into usertable (objectid, userid, email) select coalesce(max(objectid), 0) + 1, ?, ? from usertable",
                    "opiekun" + run, "opiekun" + run + "@umowy.test");
            String processId = create("box_umowy", "stelmet_umowy");
            assertEquals("rejestracja_umowy", openedTask(processId));

            // data_wyslania_powiadomi is today's ISO date, so the notification is due when the job
            // runs.
            accept(processId, "box_umowy", "numer_umowy", "U/" + run, "osoba_odpowiedzialna_lo", "opiekun" + run,
                    "data_wyslania_powiadomi", LocalDate.now().toString());
            // The planned task is called directly instead of waiting for a scheduler.
            SendNotificationAboutEndAgreement.send();

            // Waits up to 5000 ms for at least one incoming message before counting what reached
            // the owner's address.
            assertTrue(greenMail.waitForIncomingEmail(5000, 1));
            assertEquals(1, greenMail.getReceivedMessagesForDomain("opiekun" + run + "@umowy.test").length);
        } finally {
            greenMail.stop();
            jdbc.update("delete from pm_document_templates where name = 'notificationAboutEndAgreement'");
        }
    }

    @Test
    public void anAnnexKeepsTheValuesThatItsContractDocumentLeavesEmpty() throws Exception {
        DocumentClass contracts = documentClass(false, "Opiekun", "Obowiązuje do");
        DocumentClass attachments = documentClass(false, "Opiekun");
        // One statement renames both new classes, using CASE on id: the contracts class becomes
        // Umowy and the other becomes Załączniki umów. The finally block gives them distinct names
        // again, so no class keeps these two names after the test.
        jdbc.update("update pm_docclasses set name = case id when ? then 'Umowy' else 'Załączniki umów' end where id in (?, ?)",
                contracts.getId(), contracts.getId(), attachments.getId());
        try {
            // The original and the annex share numer_umowy A/ plus run; only rodzaj_dokumentu
            // tells them apart.
            String original = create("box_umowy", "stelmet_umowy", "rodzaj_dokumentu", "umowa", "numer_umowy", "A/" + run);
            // The contract document sets Opiekun to anowak and Obowiązuje do to 2025-12-31. The
            // annex document below sets only Obowiązuje do, to 2027-12-31.
            WfDocument contract = document(contracts, "umowa", "Opiekun", "anowak", "Obowiązuje do", "2025-12-31");
            ServiceFactory.getDocumentService().attachDocumentToProcess(contract, "admin", original,
                    activityFinder.findOpenedActivities(original).get(0).getActivityId());
            String annex = create("box_umowy", "stelmet_umowy", "rodzaj_dokumentu", "aneks", "numer_umowy", "A/" + run);
            ServiceFactory.getDocumentService().attachDocumentToProcess(document(contracts, "aneks", "Obowiązuje do", "2027-12-31"), "admin",
                    annex, activityFinder.findOpenedActivities(annex).get(0).getActivityId());

            // Three accepts take the annex through its tasks until it completes, as the next
            // assertion requires.
            accept(annex, "box_umowy");
            accept(annex, "box_umowy");
            accept(annex, "box_umowy");

            assertEquals(Process.STATE_COMPLETED, processService.getProcess(annex).getState());
            WfDocument rewritten = FinderFactory.getDocumentFinder().getDocument(contract.getId(), contract.getDocumentClassId());
            // The contract is reloaded by id and class. Opiekun keeps anowak because the annex
            // left it empty, while Obowiązuje do takes the annex's date.
            assertEquals("anowak", rewritten.getIndexValue("Opiekun"));
            assertEquals("2027-12-31", rewritten.getIndexValue("Obowiązuje do"));
        } finally {
            // Each class is renamed to "Aneks ", the run suffix, a space and its own id, so the
            // two names differ from each other and from the names set above.
            jdbc.update("update pm_docclasses set name = ? || id where id in (?, ?)", "Aneks " + run + " ", contracts.getId(), attachments.getId());
        }
    }

    private void parameter(String key, String value) {
        // The upsert uses PostgreSQL's on conflict on parameter_key, so setting a key that already
        // exists overwrites it instead of failing.
        jdbc.update("insert into pm_systemparameters (parameter_key, parameter_value) values (?, ?)"
                + " on conflict (parameter_key) do update set parameter_value = excluded.parameter_value", key, value);
    }
}
