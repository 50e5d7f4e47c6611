/*
 * Checks the validators configured on the registration activity of a correspondence letter.
 * letter() starts a process and records it with its open activity, acceptAs submits the given
 * action and fields as admin, and assertRefused checks that acceptance failed with all expected
 * texts and the activity stayed open. Passing cases assert success, and the confirmation and
 * error-cell cases inspect the ActivityAcceptance returned.
 */
package com.valdador.pwfl.util.extension.P0076.proces.pocztap.validator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.valdador.pwfl.form.service.support.ActivityCustomClasses;
import com.valdador.pwfl.form.util.object.ActivityAcceptance;
import com.valdador.pwfl.form.util.object.ErrorCell;
import com.valdador.pwfl.util.extension.P0076.proces.pocztap.CorrespondenceTestSupport;

import java.util.Arrays;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.springframework.transaction.annotation.Transactional;

@Transactional
public class IncomingCorrespondenceValidatorsTest extends CorrespondenceTestSupport {

    private static final String REGISTRATION = "rejestracja_koresponden";

    /**
     * Set by letter() and used by every later acceptAs and assertRefused call, so letter() must
     * run first in each test.
     */
    private String processId;

    private String activityId;

    @Before
    public void setUp() {
        user("kp_odb1", "Anna", "Pierwsza", null);
        user("kp_odb2", "Beata", "Druga", null);
    }

    /**
     * Optional parameters are handed to the validator through its configuration, e.g. the names of
     * the receivers columns.
     */
    private void validator(Class<?> type, String... parameters) {
        configure("kp", REGISTRATION, ActivityCustomClasses.VALIDATOR, type, parameters);
    }

    /** A new letter (its variables as given) at its registration. */
    private void letter(Object... nameValues) {
        processId = startKp(nameValues);
        activityId = openedActivity(processId);
    }

    private ActivityAcceptance acceptAs(String action, String... posted) throws ReflectiveOperationException {
        return accept(processId, activityId, action, "admin", posted);
    }

    /**
     * All expected texts must appear in the first message, so several faults are reported together
     * in one message; the activity id check proves the task did not move on.
     */
    private void assertRefused(ActivityAcceptance acceptance, String... messages) {
        assertFalse(acceptance.isSuccess());
        for (String message : messages) {
            assertTrue(acceptance.getMessages().toString(), acceptance.getMessages().get(0).contains(message));
        }
        assertEquals(activityId, openedActivity(processId));
    }

    @Test
    public void forwardingNeedsAPastDateReceiversACaseDescriptionAndAnEmployeeHoldingTheOriginal() throws Exception {
        validator(PocztaPValidator.class);
        letter();

        // Four faults at once: a future inflow date, no case description, no receivers and an
        // unknown holder of the original.
        assertRefused(acceptAs("przekaz", "data_wplywu", "2099-01-01", "nr_sprawy_stelmet", "S/1", "lokalizacja_oryginalu", "Odbiorca",
                "oryginal_otrzymal", "Zenon Obcy"), "Data wpływu nie może być późniejsza niż dzień bieżący",
                "Proszę dodać opis sprawy", "Proszę dodać odbiorców korespondencji",
                "Wpisany pracownik nie jest pracownikiem spółki");

        // A past date and one receiver pass, and the holder is written surname first in lower case
        // as pierwsza anna, which is accepted for Anna Pierwsza.
        assertTrue(acceptAs("przekaz", "data_wplywu", "2020-01-01", "nazwisko_i_imie_login", "kp_odb1", "nazwisko_i_imie", "Anna Pierwsza",
                "lokalizacja_oryginalu", "Odbiorca", "oryginal_otrzymal", "pierwsza anna").isSuccess());
    }

    @Test
    public void aDuplicateCanOnlyBeCancelledAndCancellingOtherwiseNeedsACommentRow() throws Exception {
        validator(PocztaPValidator.class);
        // A barcode ending in _DUPLIKAT is refused for forwarding.
        letter("nr_barcode", "QZ1_DUPLIKAT");
        assertRefused(acceptAs("przekaz", "nazwisko_i_imie_login", "kp_odb1"), "W systemie istnieje już dokument o podanym kodzie kreskowym");

        letter();
        // Cancelling with no comment row is refused; a row for this activity with action 3 and
        // text Pomyłka lets it through.
        assertRefused(acceptAs("anuluj_rejestracje"), "Proszę podać uzasadnienie swojej decyzji");
        assertTrue(acceptAs("anuluj_rejestracje", "tk_activityid", activityId, "tk_akcja_id", "3", "tk_komentarz", "Pomyłka").isSuccess());
    }

    @Test
    public void theReceiversAreListedForConfirmationWithTheirBlockedMark() throws Exception {
        validator(AcceptReceiversListValidator.class, "nazwisko_i_imie", "nazwisko_i_imie_login");
        letter("loginy_osob_blokujacych", "kp_odb2");

        // Although posted as Beata then Anna, the confirmation lists Anna first and marks the
        // blocked Beata. Acceptance succeeds, yet the activity stays open awaiting confirmation.
        ActivityAcceptance acceptance = acceptAs("przekaz", "nazwisko_i_imie", "Beata Druga;Anna Pierwsza", "nazwisko_i_imie_login", "kp_odb2;kp_odb1");

        assertTrue(acceptance.isSuccess());
        assertEquals("Wiadomość zostanie wysłana do następujących osób :</br>Anna Pierwsza</br>Beata Druga (blokada odbioru poczty)</br>"
                + "</br>Czy chcesz kontynuować?", acceptance.getConfirmations().get(0).getMessage());
        assertEquals(activityId, openedActivity(processId));
    }

    @Test
    public void sendingBackToASenderWhoBlockedTheLetterIsRefused() throws Exception {
        validator(CheckReceiverAvailableGoBack.class);
        // The previous sender kp_odb1 is among the blocked logins, so sending back is refused.
        letter("loginy_osob_blokujacych", "kp_odb2;kp_odb1", "przeslane_przez_login", "kp_odb1");

        assertRefused(acceptAs("odeslij"), "Odbiorca korespondencji zablokował odbiór informacji");
    }

    @Test
    public void receiversWhoAllBlockedTheLetterDoNotStopTheAcceptance() throws Exception {
        validator(CheckReceiversAvailable.class);
        // The only receiver is blocked, and acceptance still succeeds.
        letter("loginy_osob_blokujacych", "kp_odb1");

        assertTrue(acceptAs("przekaz", "nazwisko_i_imie_login", "kp_odb1").isSuccess());
    }

    @Test
    public void commentRowsOfTheTaskMustNameAReceiverTheSenderOrTheUser() throws Exception {
        validator(CheckTableLogins.class, "nazwisko_i_imie");
        letter("zalogowany_login", "admin");

        // Five comment rows: four for this activity, addressed to nobody, Zenon Obcy, Anna
        // Pierwsza and Adresaci, and one of another activity.
        ActivityAcceptance acceptance = acceptAs("przekaz", "nazwisko_i_imie", "Anna Pierwsza", "tk_activityid",
                String.join(";", activityId, activityId, activityId, activityId, "inne"), "tk_akcja_id", "3;3;3;3;3",
                "tk_adresat", ";Zenon Obcy;Anna Pierwsza;Adresaci;Zenon Obcy");

        assertFalse(acceptance.isSuccess());
        // Error rows are 0-based: the empty addressee and the unknown Zenon Obcy fail, while the
        // receiver, Adresaci and the other activity's row are accepted.
        assertEquals(Arrays.asList(0, 1), acceptance.getErrorCells().stream().map(ErrorCell::getRow).collect(Collectors.toList()));
        assertTrue(acceptance.getErrorCells().get(0).getMessage().startsWith("Proszę uzupełnić pole"));
        assertEquals("tk_adresat", acceptance.getErrorCells().get(1).getColumnId());
    }

    @Test
    public void confirmingReceiptOfAnObservedLetterIsRefused() throws Exception {
        validator(ObserveConfirmationValidator.class);
        letter();

        // Ticking observe while confirming receipt is refused with a pointer to the Prześlij
        // button.
        assertRefused(acceptAs("potwierdz_odbior_korespondencji", "dodaj_do_obserwowanych", "true"), "należy wybrać przycisk <b>Prześlij</b>");
    }
}
