/*
 * Tests the contract process's acceptance validators. Each test sets up one or more validators
 * with their text arguments through validator(...) and starts a contract. It then accepts the open
 * task with field values given as name/value pairs and checks the refusal's error cells, field
 * errors, messages or confirmations. Finally it accepts again with corrected data. Where several
 * validators report, the expected lists show their messages in the order the validators were set
 * up.
 */
package com.valdador.util.extension.P0076.procesumow.validators;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.valdador.pwfl.archive.DocumentClass;
import com.valdador.pwfl.form.util.object.ActivityAcceptance;
import com.valdador.pwfl.form.util.object.ErrorCell;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.util.extension.P0076.procesumow.ContractTestSupport;
import com.valdador.util.extension.P0076.procesumow.tools.Tools;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

public class ProcessValidatorsTest extends ContractTestSupport {

    @Test
    public void decreeTablesNeedEveryCellOfTheirRows() throws Exception {
        validator(CheckDecreeValues.class);
        String processId = contract();

        // Table columns arrive as one ";"-joined string with one part per row. The two stages make
        // rows 0 and 1, and "jan;" leaves row 1 empty, so that cell is flagged with row 1. The
        // single blank document name is row 0.
        ActivityAcceptance refused = accept(processId, "nazwa_etapu", "Akceptacja;Zatwierdzenie", "uzytkownik_akceptujacy", "jan;",
                "nazwa_klasy_dokumentu", "Umowy", "nazwa_dokumentu", "", "status", "wymagany");
        // Both tables are checked in one acceptance, and each table's error cell carries its own
        // message.
        assertEquals(Arrays.asList(new ErrorCell("tabela_osob_akceptujacych", 1, "uzytkownik_akceptujacy",
                "Uzupełnij pola tabeli osób akceptujących uzupełnione na czerwono"), new ErrorCell("tabela_wymaganych_dokumentow", 0,
                "nazwa_dokumentu", "Uzupełnij pola tabeli wymaganych dokumentów uzupełnione na czerwono")), refused.getErrorCells());

        assertTrue(accept(processId, "nazwa_etapu", "Akceptacja;Zatwierdzenie", "uzytkownik_akceptujacy", "jan;ewa",
                "nazwa_klasy_dokumentu", "Umowy", "nazwa_dokumentu", "Umowa najmu", "status", "wymagany").isSuccess());
    }

    @Test
    public void aDuplicateOfCodeForeignNumberAndIssueDateAsksForConfirmation() throws Exception {
        validator(AgreementsDuplicatesValidator.class, "kod_klienta", "numer_obcy", "data_wystawienia");
        contract("kod_klienta", "K1", "numer_obcy", "FV/1", "data_wystawienia", "2024-05-01");
        // The second contract repeats the first one's code, foreign number and issue date, which
        // is what makes it a duplicate.
        String processId = contract("kod_klienta", "K1", "numer_obcy", "FV/1", "data_wystawienia", "2024-05-01");

        ActivityAcceptance asked = accept(processId);
        // A duplicate is not a refusal: the acceptance succeeds and carries a confirmation, and
        // the process stays on rejestracja_umowy.
        assertTrue(asked.isSuccess());
        assertEquals("Znaleziono duplikat!", asked.getConfirmations().get(0).getTitle());
        assertEquals("rejestracja_umowy", openedActivityDefinition(processId));

        // Changing one of the three compared fields, here FV/1 to FV/2, ends the match. No
        // confirmation is asked and the process moves on to zmiana_danych_rejestrac.
        assertTrue(accept(processId, "numer_obcy", "FV/2").getConfirmations().isEmpty());
        assertEquals("zmiana_danych_rejestrac", openedActivityDefinition(processId));
    }

    @Test
    public void datesAreComparedWhenBothAreGivenAndTheConditionHolds() throws Exception {
        validator(CompareDate.class, "Koniec przed początkiem", "data_obowiazywania_do", "data_obowiazywania_od", "mniejsza");
        // This second validator is tied to sposob_zamkniecia_umowy and to the "@"-separated ways
        // of closing listed here, so bezterminowo below is not one of them.
        validator(CompareDateByCondition.class, "sposob_zamkniecia_umowy", "z określonym terminem@na czas realizacji", "TAK", "null",
                "data_obowiazywania_do", "data_zawarcia", "mniejszaRowna");
        String processId = contract();

        // A missing end date gives a field error and a general message instead of a comparison.
        ActivityAcceptance empty = accept(processId, "sposob_zamkniecia_umowy", "bezterminowo", "data_obowiazywania_od", "2024-01-01");
        assertEquals("Uzupełnij datę", empty.getErrors().get("data_obowiazywania_do"));
        assertEquals(Collections.singletonList("Uzupełnij wszytskie daty"), empty.getMessages());

        // The end date 2023-12-31 lies before the start 2024-01-01, so the first validator's text
        // comes first in the messages.
        ActivityAcceptance wrong = accept(processId, "sposob_zamkniecia_umowy", " na czas realizacji ", "data_obowiazywania_od", "2024-01-01",
                "data_obowiazywania_do", "2023-12-31", "data_zawarcia", "2023-12-31");
        assertEquals(Arrays.asList("Koniec przed początkiem", "Uzupełnij pole"), wrong.getMessages());

        // Equal start and end dates pass, so "mniejsza" refuses only an end date strictly before
        // the start.
        assertTrue(accept(processId, "sposob_zamkniecia_umowy", "bezterminowo", "data_obowiazywania_od", "2024-01-01",
                "data_obowiazywania_do", "2024-01-01").isSuccess());
    }

    @Test
    public void listedFieldsMustBeFilled() throws Exception {
        validator(ValidateFields.class, "null", "numer_umowy", "kontrahent", "null");
        String processId = contract();

        // A value of a single space counts as empty, so only kontrahent is flagged.
        ActivityAcceptance refused = accept(processId, "numer_umowy", "U/1", "kontrahent", " ");
        assertEquals(Collections.singletonMap("kontrahent", "Uzupełnij pole"), refused.getErrors());
        assertEquals(Collections.singletonList("Sprawdź formularz"), refused.getMessages());

        assertTrue(accept(processId, "numer_umowy", "U/1", "kontrahent", "Firma A").isSuccess());
    }

    @Test
    public void aCommentOnTheTaskItselfIsRequired() throws Exception {
        validator(ValidateAddingComment.class);
        validator(ValidateAddingCommentWithCustomAlert.class, "Dodaj uzasadnienie");
        String processId = contract();
        // A comment on the process's first task does not satisfy the validators; only a comment on
        // the task being accepted does, as the last two steps show.
        String firstActivity = Tools.getLastActivityByProcesIdAndActivityDefinitionId(processId, "rozpoczecie_procesu").getActivityId();
        Tools.addCommentAsAdmin("wcześniej", firstActivity, processId);

        // Both validators refuse, one with its default text and one with the alert given at setup.
        assertEquals(Arrays.asList("Komentarz jest wymagany", "Dodaj uzasadnienie"), accept(processId).getMessages());

        Tools.addCommentAsAdmin("uzasadnienie", openedActivity(processId), processId);
        assertTrue(accept(processId).isSuccess());
    }

    @Test
    public void aConditionOnAFieldValueBlocksTheTask() throws Exception {
        // The second argument sets the sense. With "true" the task is refused when the field
        // equals the value: rozwiązana blocks. With "false" it is refused when the field differs:
        // aneks is not umowa, so it blocks.
        validator(ValidateCondition.class, "status_umowy_w_procesie", "true", "rozwiązana", "Umowa jest rozwiązana");
        validator(ValidateCondition.class, "rodzaj_dokumentu", "false", "umowa", "Tylko umowy");
        String processId = contract();

        assertEquals(Arrays.asList("Umowa jest rozwiązana", "Tylko umowy"),
                accept(processId, "status_umowy_w_procesie", "rozwiązana", "rodzaj_dokumentu", "aneks").getMessages());

        assertTrue(accept(processId, "status_umowy_w_procesie", "aktywna", "rodzaj_dokumentu", "umowa").isSuccess());
    }

    @Test
    public void aDocumentOfTheClassMustBeAddedInTheTaskOrInTheProcess() throws Exception {
        DocumentClass contracts = documentClass(false);
        String name = contracts.getName();
        // "FALSE" accepts a document anywhere in the process, while "TRUE" wants it in the task
        // being accepted, as the first attachment below shows.
        validator(ValidateDocument.class, "FALSE", name);
        validator(ValidateDocument.class, "TRUE", name, "Dodaj umowę w tym zadaniu");
        validator(ValidateDocumentByCriteria.class, "TRUE", name, "rodzaj_dokumentu", "true", "aneks");
        validator(ValidateDocumentByCriteria.class, "FALSE", name, "rodzaj_dokumentu", "true", "aneks", "Dodaj aneks w procesie");
        String processId = contract();
        String firstActivity = Tools.getLastActivityByProcesIdAndActivityDefinitionId(processId, "rozpoczecie_procesu").getActivityId();

        // No document is attached yet. The criteria validators stay quiet because rodzaj_dokumentu
        // is umowa, not aneks.
        assertEquals(Arrays.asList("Należy dodać dokument do klasy dokumentów: " + name, "Dodaj umowę w tym zadaniu"),
                accept(processId, "rodzaj_dokumentu", "umowa").getMessages());

        // A document on the first task satisfies only the process-wide checks. The task-level
        // message and the task-level criteria message, whose default wording is checked here,
        // still come back once rodzaj_dokumentu is aneks.
        ServiceFactory.getDocumentService().attachDocumentToProcess(document(contracts, "umowa"), "admin", processId, firstActivity);
        assertEquals(Arrays.asList("Dodaj umowę w tym zadaniu",
                "Dla wartości  równej 'aneks' w polu rodzaj dokumentu należy dodać dokument do klasy "
                + name), accept(processId, "rodzaj_dokumentu", "aneks").getMessages());

        // A document attached in the opened task meets all four validators at once.
        ServiceFactory.getDocumentService().attachDocumentToProcess(document(contracts, "aneks"), "admin", processId, openedActivity(processId));
        assertTrue(accept(processId).isSuccess());
    }

    @Test
    public void theReceiverMustBeChosenAndBeSomeoneElse() throws Exception {
        // Takes the login field first and the display-name field second; both errors below are
        // reported on the display-name field.
        validator(ValidateReceiver.class, "osoba_odpowiedzialna_lo", "osoba_odpowiedzialna");
        String processId = contract();

        assertEquals("Wybierz użytkownika", accept(processId).getErrors().get("osoba_odpowiedzialna"));
        // Choosing admin, the login this test also uses when attaching documents, is refused with
        // a request to pick another user, while jan passes.
        ActivityAcceptance self = accept(processId, "osoba_odpowiedzialna_lo", "admin", "osoba_odpowiedzialna", "Administrator");
        assertFalse(self.isSuccess());
        assertEquals("Wybierz innego użytkownika", self.getErrors().get("osoba_odpowiedzialna"));

        assertTrue(accept(processId, "osoba_odpowiedzialna_lo", "jan", "osoba_odpowiedzialna", "Jan Nowak").isSuccess());
    }
}
