/*
 * Registers a validator for the registration task, starts contracts and accepts that task with
 * posted fields, then reads the acceptance's field errors, messages and success flag. Validator
 * covers required fields, the order of dates and a contract number already registered for the
 * contractor. ValidateNotificationDate refuses a notification date before today.
 */
package com.valdador.util.extension.P0076.procesumow.umowy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.valdador.pwfl.form.util.object.ActivityAcceptance;
import com.valdador.util.extension.P0076.procesumow.ContractTestSupport;

import java.time.LocalDate;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import org.junit.Test;

public class ContractValidatorsTest extends ContractTestSupport {

    private ActivityAcceptance register(String processId, String number, String from, String to) throws ReflectiveOperationException {
        // Every call posts the same full form, and only the number and the validity dates change;
        // kontrahent ends with a space, and data_zawarcia is fixed so that a from-date can be
        // placed before or after it.
        return accept(processId, "rodzaj_dokumentu", "umowa", "kontrahent", "Firma A ", "numer_umowy", number, "opis_dokumentu", "",
                "sposob_zamkniecia_umowy", "z określonym terminem", "data_rejestracji", "2024-03-10", "data_zawarcia", "2024-03-01",
                "data_obowiazywania_od", from, "data_obowiazywania_do", to);
    }

    @Test
    public void registrationRefusesMissingFieldsWrongDatesAndAContractNumberRegisteredForTheContractor() throws Exception {
        validator(Validator.class);
        // An earlier contract with the same contractor name, without the trailing space, is
        // already marked as registered; the duplicate check finds this one.
        contract("rodzaj_dokumentu", "umowa", "kontrahent", "Firma A", "numer_umowy", "U/7",
                "status_umowy_w_procesie", "zarejestrowana w systemie");
        String processId = contract();

        // An empty number, an empty end date and a from-date before data_zawarcia each produce a
        // field error, and the form fails with the single message Sprawdź formularz.
        ActivityAcceptance missing = register(processId, "", "2024-02-01", "");
        assertFalse(missing.isSuccess());
        assertEquals(new HashSet<>(Arrays.asList("numer_umowy", "data_obowiazywania_od", "data_obowiazywania_do")), missing.getErrors().keySet());
        assertEquals("Data obowiązywania od nie może być wcześniejsza od daty zawarcia", missing.getErrors().get("data_obowiazywania_od"));
        assertEquals(Collections.singletonList("Sprawdź formularz"), missing.getMessages());

        // A number with spaces around it still matches U/7; the message quotes the contractor and
        // the number as posted, spaces kept, and no field error is set.
        ActivityAcceptance duplicate = register(processId, " U/7 ", "2024-03-01", "2025-03-01");
        assertEquals(Collections.singletonList("Dla kontrahenta Firma A  w systemie jest już zarejestrowana umowa o numerze  U/7 "),
                duplicate.getMessages());
        assertTrue(duplicate.getErrors().isEmpty());

        // A new number passes, and the process moves on to zmiana_danych_rejestrac.
        assertTrue(register(processId, "U/8", "2024-03-01", "2025-03-01").isSuccess());
        assertEquals("zmiana_danych_rejestrac", openedActivityDefinition(processId));
    }

    @Test
    public void aNotificationDateBeforeTodayIsRefused() throws Exception {
        validator(ValidateNotificationDate.class);
        String processId = contract();

        // Yesterday is refused with a field error and the general message, while today is accepted
        // below, so only dates strictly before today fail.
        ActivityAcceptance past = accept(processId, "data_wyslania_powiadomi", LocalDate.now().minusDays(1).toString());
        assertEquals("Data wysłania powiadomienia nie może być wcześniejsza od obecnej", past.getErrors().get("data_wyslania_powiadomi"));
        assertEquals(Collections.singletonList("Sprawdź formularz"), past.getMessages());

        assertTrue(accept(processId, "data_wyslania_powiadomi", LocalDate.now().toString()).isSuccess());
    }
}
