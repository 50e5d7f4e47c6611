/*
 * Checks the setter classes that run when a correspondence activity is accepted. Each test
 * configures a setter for the registration or handling activity, starts a letter with the given
 * variables, accepts it as admin with the given posted form values, and asserts on the resulting
 * process context. Some tests also inspect comment rows, documents or mail. acceptRegistration
 * bundles that sequence; vars and logins keep the variable lists and the semicolon-joined login
 * lists easy to pass and compare.
 */
package com.valdador.pwfl.util.extension.P0076.proces.pocztap.setters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.icegreen.greenmail.util.GreenMail;
import com.valdador.pwfl.archive.DocumentClass;
import com.valdador.pwfl.form.service.support.ActivityCustomClasses;
import com.valdador.pwfl.util.FinderFactory;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.util.extension.P0076.proces.pocztap.CorrespondenceTestSupport;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.springframework.transaction.annotation.Transactional;

@Transactional
public class IncomingCorrespondenceSettersTest extends CorrespondenceTestSupport {

    private static final String REGISTRATION = "rejestracja_koresponden";

    private static final String HANDLING = "obsluga_korespondencji";

    /**
     * Every test has two receivers with mail addresses; admin is the acting user throughout.
     */
    @Before
    public void setUp() {
        user("kp_odb1", "Anna", "Pierwsza", "anna@localhost");
        user("kp_odb2", "Beata", "Druga", "beata@localhost");
    }

    /** Accepts the registration of a new letter (its variables as given) as admin with the setter configured. */
    private Map<String, Object> acceptRegistration(Class<?> setter, String action, Object[] values, String... posted) throws Exception {
        configure("kp", REGISTRATION, ActivityCustomClasses.SETTER, setter);
        String processId = startKp(values);
        assertTrue(accept(processId, openedActivity(processId), action, "admin", posted).isSuccess());
        return processService.getProcessContext(processId);
    }

    /**
     * Packs the start variables into one array, so they can precede the posted fields, which are
     * themselves varargs.
     */
    private static Object[] vars(Object... nameValues) {
        return nameValues;
    }

    /**
     * Compares semicolon lists as sets, ignoring order; String.split drops trailing empty parts,
     * so kp_odb1; becomes just kp_odb1.
     */
    private static HashSet<String> logins(Object list) {
        return new HashSet<>(Arrays.asList(((String) list).split(";")));
    }

    @Test
    public void forwardingSkipsReceiversWhoHaveTheTaskAlreadyAndGivesThemTheLettersDocuments() throws Exception {
        configure("kp", HANDLING, ActivityCustomClasses.SETTER, SetReceiversData.class);
        String processId = startKp();
        // Admin's handling task, which receives the letter's document, while kp_odb1 already holds
        // another open handling task.
        String handling = passTo(processId, HANDLING);
        String othersTask = openActivityFor(processId, HANDLING, "kp_odb1");
        DocumentClass documentClass = documentClass(false);
        ServiceFactory.getDocumentService().attachDocumentToProcess(document(documentClass, "pismo"), "admin", processId, handling);

        // Forwards to both receivers, with an empty status for each row.
        assertTrue(accept(processId, handling, "przekaz", "admin", "nazwisko_i_imie", "Anna Pierwsza;Beata Druga",
                "nazwisko_i_imie_login", "kp_odb1;kp_odb2", "status_wyslania", ";").isSuccess());

        Map<String, Object> context = processService.getProcessContext(processId);
        // kp_odb1 already has the task, so only kp_odb2 is queued, its row marked WYSŁANO and
        // kp_odb1's NIEWYSŁANO. The counter starts at 0 and the letter's document is copied to
        // kp_odb1's existing task.
        assertEquals("kp_odb2", context.get("lista_loginow"));
        assertEquals("NIEWYSŁANO;WYSŁANO", context.get("status_wyslania"));
        assertEquals("ODBLOKOWANO", context.get("status_blokady"));
        assertEquals("admin", context.get("przeslane_przez_login"));
        assertEquals(0L, context.get("licznik_utworzonych_zad"));
        assertEquals(1, FinderFactory.getDocumentFinder().getDocumentsFromActivity(processId, othersTask).size());
    }

    @Test
    public void forwardingOnlyToReceiversWhoBlockedTheLetterBlocksTheAcceptance() throws Exception {
        configure("kp", HANDLING, ActivityCustomClasses.SETTER, SetReceiversData.class);
        // kp_odb2 is the only blocked user, and lista_loginow is seeded with poprzednia so the
        // refusal can be seen leaving it unchanged.
        String processId = startKp("loginy_osob_blokujacych", "kp_odb2", "lista_loginow", "poprzednia");

        // The acceptance result is not asserted here; the context written by the setter is what
        // counts.
        accept(processId, passTo(processId, HANDLING), "przekaz", "admin", "nazwisko_i_imie", "Beata Druga", "nazwisko_i_imie_login", "kp_odb2");

        Map<String, Object> context = processService.getProcessContext(processId);
        assertEquals("ZABLOKOWANO", context.get("status_blokady"));
        assertEquals("poprzednia", context.get("lista_loginow"));
    }

    @Test
    public void theReceiversListLeavesOutTheSenderAndMarksEachRowsStatus() throws Exception {
        // The acting user admin is among the three receivers: left out of lista_loginow and marked
        // NIEWYSŁANO, while the others are WYSŁANO.
        Map<String, Object> context = acceptRegistration(SetReceiversList.class, "przekaz", vars(), "nazwisko_i_imie",
                "Anna Pierwsza;Administrator;Beata Druga", "nazwisko_i_imie_login", "kp_odb1;admin;kp_odb2");

        assertEquals("kp_odb1;kp_odb2", context.get("lista_loginow"));
        assertEquals("WYSŁANO;NIEWYSŁANO;WYSŁANO", context.get("status_wyslania"));
    }

    @Test
    public void sendingBackGivesTheTaskToThePreviousSender() throws Exception {
        // Previous sender kp_odb1 and an observer counter of 3 before sending back.
        Map<String, Object> context = acceptRegistration(SetReceiverForGoBackData.class, "odeslij", vars("przeslane_przez_login", "kp_odb1",
                "licznik_zadan_obserwuja", 3L));

        // The task returns to kp_odb1, admin becomes the sender, observers are emptied and the
        // counter goes from 3 to 0.
        assertEquals("ODBLOKOWANO", context.get("status_blokady"));
        assertEquals("kp_odb1", context.get("uzytkownik_obslugujacy"));
        assertEquals("kp_odb1", context.get("lista_loginow"));
        assertEquals("admin", context.get("przeslane_przez_login"));
        assertEquals("", context.get("obserwujacy"));
        assertEquals(0L, context.get("licznik_zadan_obserwuja"));
    }

    @Test
    public void sendingBackToABlockingSenderWhileObservingGivesTheTaskToTheObserver() throws Exception {
        // kp_odb1 has blocked the letter and admin ticks observing, so admin ends up as observer
        // and handling user instead of kp_odb1.
        Map<String, Object> context = acceptRegistration(SetReceiverForGoBackData.class, "odeslij", vars("przeslane_przez_login", "kp_odb1",
                "loginy_osob_blokujacych", "kp_odb1"), "dodaj_do_obserwowanych", "true");

        assertEquals("ODBLOKOWANO", context.get("status_blokady"));
        assertEquals("admin", context.get("obserwujacy"));
        assertEquals("admin", context.get("uzytkownik_obslugujacy"));
        assertEquals("admin", context.get("lista_obserwujacych"));
    }

    @Test
    public void notBeingInformedPutsTheUserOnTheBlockedList() throws Exception {
        // Starting list kp_odb1; with a trailing separator; admin is added, compared as a set.
        Map<String, Object> context = acceptRegistration(SetBlockedUserAfterConfirmation.class, "potwierdz_odbior_korespondencji",
                vars("loginy_osob_blokujacych", "kp_odb1;"), "nie_informuj_mnie_o_tej", "true");

        assertEquals(new HashSet<>(Arrays.asList("kp_odb1", "admin")), logins(context.get("loginy_osob_blokujacych")));
    }

    @Test
    public void observingMakesTheUserAnObserverInsteadOfAParticipantAndTheNextReceiver() throws Exception {
        // Admin is a participant alongside kp_odb1 and the counter is 2. Observing moves admin
        // from participants to observers, makes admin the next receiver and sender, and resets the
        // counter to 0.
        Map<String, Object> context = acceptRegistration(SetObserveStateAfterConfirmation.class, "potwierdz_odbior_korespondencji",
                vars("uczestnik_procesu", "admin;kp_odb1", "licznik_utworzonych_zad", 2L), "dodaj_do_obserwowanych", "true");

        assertEquals("admin", context.get("lista_obserwujacych"));
        assertEquals("kp_odb1", context.get("uczestnik_procesu"));
        assertEquals("admin", context.get("lista_loginow"));
        assertEquals("admin", context.get("przeslane_przez_login"));
        assertEquals(0L, context.get("licznik_utworzonych_zad"));
    }

    @Test
    public void handlingWithoutObservingMakesTheUserAParticipant() throws Exception {
        // Without observing, admin joins the existing participant kp_odb1.
        Map<String, Object> context = acceptRegistration(SetParticipant.class, "realizuj", vars("uczestnik_procesu", "kp_odb1"));

        assertEquals(new HashSet<>(Arrays.asList("kp_odb1", "admin")), logins(context.get("uczestnik_procesu")));
    }

    @Test
    public void realizingPutsTheUserOnTheRealizationListAndOtherActionsTakeHimOff() throws Exception {
        // Three cases: realizuj on an empty list gives admin; przeslij removes admin from
        // kp_odb1;admin, leaving kp_odb1; with its separator; admin1;kp_odb1 stays unchanged, so
        // only the whole login admin is removed.
        assertEquals("admin", acceptRegistration(SetRealizationParticipiant.class, "realizuj", vars()).get("lista_do_realizacji"));
        assertEquals("kp_odb1;", acceptRegistration(SetRealizationParticipiant.class, "przeslij",
                vars("lista_do_realizacji", "kp_odb1;admin")).get("lista_do_realizacji"));
        assertEquals("admin1;kp_odb1", acceptRegistration(SetRealizationParticipiant.class, "przeslij",
                vars("lista_do_realizacji", "admin1;kp_odb1")).get("lista_do_realizacji"));
    }

    @Test
    public void theCommentTableIsSavedPerReceiverWithTheActionsRowAndClearedFromTheForm() throws Exception {
        configure("kp", REGISTRATION, ActivityCustomClasses.SETTER, SaveStateOfCommentTable.class);
        // Receivers list with a trailing separator; the stored rows are an action 10 wyświetlono
        // row and an old action 3 comment for kp_odb1.
        String processId = startKp("lista_odbiorcow", "kp_odb1;kp_odb2;");
        String activityId = openedActivity(processId);
        jdbc().update("insert into pm_st_komentarze (processid, activityid, creator, action, recipient, date, comments) values"
                + " (?, ?, 'admin', 10, '', '', 'wyświetlono'), (?, ?, 'admin', 3, 'kp_odb1', '', 'stary')", processId, activityId, processId,
                activityId);

        // Three posted comment rows: an action 3 comment addressed to Adresaci, the action 10 row,
        // and a row of another activity (inne).
        accept(processId, activityId, "przekaz", "admin", "nazwisko_i_imie_login", "kp_odb1;kp_odb2;admin",
                "tk_activityid", activityId + ";" + activityId + ";inne", "tk_autor_login", "admin;admin;admin", "tk_autor", ";;",
                "tk_akcja", ";;", "tk_akcja_id", "3;10;3", "tk_adresat_login", ";;", "tk_adresat", "Adresaci;;", "tk_data",
                "2030-01-02 10:00:00;;", "tk_komentarz", "Proszę o odpowiedź;wyświetlono;obcy");

        List<String> saved = jdbc().queryForList("select action || '|' || recipient || '|' || comments from pm_st_komentarze"
                + " where processid = ? and activityid = ? order by action, recipient", String.class, processId, activityId);
        // For each receiver except admin an empty action 2 row and a copy of the action 3 comment
        // are saved. The old kp_odb1 comment and the other activity's row are absent, and
        // wyświetlono is kept once.
        assertEquals(Arrays.asList("2|kp_odb1|", "2|kp_odb2|", "3|kp_odb1|Proszę o odpowiedź", "3|kp_odb2|Proszę o odpowiedź",
                "10||wyświetlono"), saved);
        // The comment column is emptied on the form after saving.
        assertEquals("", processService.getProcessContext(processId).get("tk_komentarz"));
    }

    @Test
    public void forwardingNotifiesTheReceiversButNotTheSenderNorMembersOfTheGroupNotifiedCollectively() throws Exception {
        // kp_odb2 is a member of the collective-notification group and must get no individual
        // mail.
        group("UŻYTKOWNICY POWIADOMIEŃ ZBIORCZYCH", null, jdbc().queryForObject("select objectid from usertable where userid = 'kp_odb2'",
                Long.class));
        File template = File.createTempFile("powiadomienie", ".html");
        Files.write(template.toPath(), "Pismo @opis_dokumentu@".getBytes(StandardCharsets.UTF_8));
        jdbc().update("insert into pm_document_templates (name, template_path) values ('powiadomienie_kp_nowe_zadanie', ?)", template.getPath());
        GreenMail greenMail = mailServer();
        try {
            // Of the three receivers, admin is the sender and kp_odb2 is in the group, so only
            // Anna is mailed.
            acceptRegistration(SendEmailNotification.class, "przekaz", vars("opis_dokumentu", "Wezwanie"), "nazwisko_i_imie_login",
                    "kp_odb1;kp_odb2;admin");

            assertTrue(greenMail.waitForIncomingEmail(5000, 1));
            assertEquals(1, greenMail.getReceivedMessages().length);
            assertEquals("anna@localhost", greenMail.getReceivedMessages()[0].getAllRecipients()[0].toString());
        } finally {
            greenMail.stop();
        }
    }
}
