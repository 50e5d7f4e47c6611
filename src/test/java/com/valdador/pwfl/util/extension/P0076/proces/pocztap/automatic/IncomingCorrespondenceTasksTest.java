/*
 * Exercises the automatic tool agents of the incoming-correspondence process: each test seeds
 * reference rows through jdbc(), starts a process with startKp holding the given variables, calls
 * a static execute method with AppParameter arguments, and then reads the process context back
 * from processService to check what the agent wrote. StartProcesuPP and ZapisDanychZProcesu run on
 * the activity currently open in the new process, and the registration's notification mail is
 * caught by a GreenMail server. Controller and OdeslijCheckBoxSetter are called twice with the
 * same counter and flag parameter objects, so the second pass sees the values the first pass wrote
 * into them.
 */
package com.valdador.pwfl.util.extension.P0076.proces.pocztap.automatic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.icegreen.greenmail.util.GreenMail;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.util.extension.P0076.proces.pocztap.CorrespondenceTestSupport;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.enhydra.shark.api.internal.toolagent.AppParameter;
import org.junit.Test;
import org.springframework.transaction.annotation.Transactional;

@Transactional
public class IncomingCorrespondenceTasksTest extends CorrespondenceTestSupport {

    /**
     * Taken from StartProcesuPP itself, so the expected handling mode is the exact string the
     * agent compares against.
     */
    private static final String AUTOMATIC = StartProcesuPP.SPOSOB_OBSLUGI_AUTOMATYCZNY;

    /**
     * Needs a process whose first activity is already open; the agent gets a null trans value and
     * the context is read only after it returns, so the result holds everything it wrote.
     */
    private Map<String, Object> startTask(String processId) throws Exception {
        StartProcesuPP.execute(new AppParameter("trans", null), new AppParameter("activityId", openedActivity(processId)),
                new AppParameter("processId", processId));
        return processService.getProcessContext(processId);
    }

    /**
     * Seeds one company and one scan place with code QZ, the prefix of every barcode used below,
     * and city Leszno, the company's seat. The agent can therefore reach the login kp_rejestrator
     * either from a barcode or from the company name.
     */
    private void scanPlace() {
        jdbc().update("insert into pm_st_spolki (kod, nazwa, siedziba_miasto, dziennik_kod) values ('KPT', 'Korespondencja Testowa SA', 'Leszno', 'KT')");
        jdbc().update("insert into pm_st_miejsce_skan (kod, login, miejsce, spolka) values ('QZ', 'kp_rejestrator', 'Leszno', 'Korespondencja Testowa SA')");
    }

    @Test
    public void theStartFillsTheDefaultsAndTheRegisteringPersonAndCompanyOfTheBarcodesScanPlace() throws Exception {
        scanPlace();

        // Barcode QZF0001 starts with QZ, so the scan place row supplies both the registering
        // login and the company name, while source and document type come out as Papier and
        // Faktura.
        Map<String, Object> context = startTask(startKp("sposob_obslugi", AUTOMATIC, "nr_barcode", "QZF0001"));

        assertEquals("Papier", context.get("zrodlo_wplywu"));
        assertEquals("Faktura", context.get("typ_dokumentu"));
        assertEquals(AUTOMATIC, context.get("sposob_obslugi"));
        assertEquals("kp_rejestrator", context.get("osoba_rejestrujaca_logi"));
        assertEquals("Korespondencja Testowa SA", context.get("spolka"));
    }

    @Test
    public void aRepeatedBarcodeIsMarkedAsADuplicateWithACommentAndIsHandledManually() throws Exception {
        scanPlace();
        // A first process holding QZU0002 must exist before the second one starts, so the agent
        // running on the second process finds the barcode already in use.
        startKp("nr_barcode", "QZU0002");
        String processId = startKp("nr_barcode", "QZU0002", "zrodlo_wplywu", "Email");

        Map<String, Object> context = startTask(processId);

        // The repeat keeps its barcode with _DUPLIKAT appended, is switched to manual handling,
        // keeps the Email source given at start, and gets the duplicate notice as its first
        // process comment.
        assertEquals("QZU0002_DUPLIKAT", context.get("nr_barcode"));
        assertEquals("Umowa", context.get("typ_dokumentu"));
        assertEquals("Email", context.get("zrodlo_wplywu"));
        assertEquals("OBSŁUGA RĘCZNA", context.get("sposob_obslugi"));
        assertEquals("Odbiorca", context.get("lokalizacja_oryginalu"));
        assertEquals("W systemie znaleziono dokument o tym samym numerze kodu kreskowego",
                ServiceFactory.getCommentService().getCommentsForProcess(processId).get(0).getComment());
    }

    @Test
    public void automaticHandlingWithoutABarcodeIsRegisteredByTheScanPlaceInTheCompanysSeat() throws Exception {
        scanPlace();

        // No barcode is given here, only the company, so the login must be found through the scan
        // place located in that company's seat city.
        Map<String, Object> context = startTask(startKp("sposob_obslugi", AUTOMATIC, "spolka", "Korespondencja Testowa SA"));

        assertEquals("kp_rejestrator", context.get("osoba_rejestrujaca_logi"));
    }

    @Test
    public void registrationNumbersTheLetterMakesItsSubprojectSavesTheAddressAndNotifiesTheReceivers() throws Exception {
        scanPlace();
        user("kp_rejestrator", "Roman", "Rejestrator", null);
        user("kp_odbiorca", "Olga", "Odbiorca", "olga@localhost");
        File template = File.createTempFile("powiadomienie", ".html");
        // Only the two placeholders @id_dokumentu@ and @nazwa_lub_nazwisko_i_im@ appear, so the
        // expected mail body can be written out in full once the number is known.
        Files.write(template.toPath(), "Nowe pismo @id_dokumentu@ od @nazwa_lub_nazwisko_i_im@".getBytes(StandardCharsets.UTF_8));
        jdbc().update("insert into pm_document_templates (name, template_path) values ('powiadomienie_kp_nowe_zadanie', ?)", template.getPath());
        // Contractor row with the same nip as the letter; the registration is expected to
        // overwrite its address and phone.
        jdbc().update("insert into pm_st_kontrahent (nip, nazwa_firmy) values ('7770001', 'Nadawca Testowy')");
        // The mail server has to be running before the agent sends, and it is stopped in the
        // finally block even when an assertion fails.
        GreenMail greenMail = mailServer();
        try {
            // The receiver kp_odbiorca is the only user with an address, so exactly one
            // notification is expected. adres_korespondencyjny set to inny, together with
            // zapamietaj_adres_do_kor, makes adres_inny the address that is saved.
            String processId = startKp("spolka", "Korespondencja Testowa SA", "sposob_obslugi", "OBSŁUGA RĘCZNA", "zalogowany_login", "admin",
                    "osoba_rejestrujaca_logi", "kp_rejestrator", "nazwisko_i_imie_login", "kp_odbiorca", "opis_dokumentu", "Wezwanie",
                    "nazwa_lub_nazwisko_i_im", "Nadawca Testowy", "nip", "7770001", "adres_korespondencyjny", "inny",
                    "zapamietaj_adres_do_kor", true, "adres_inny", "ul. Boczna 2", "nr_telefonu", "601");

            ZapisDanychZProcesu.execute(new AppParameter("trans", null), new AppParameter("activityId", openedActivity(processId)),
                    new AppParameter("processId", processId));

            Map<String, Object> context = processService.getProcessContext(processId);
            String number = (String) context.get("id_dokumentu");
            // The number must be PKT followed by nine digits, split as two plus seven, e.g.
            // PKT990000001; the number itself is the failure message, so a mismatch shows what was
            // generated.
            assertTrue(number, number.matches("PKT\\d{2}\\d{7}"));
            assertEquals("Roman Rejestrator", context.get("osoba_rejestrujaca"));
            assertEquals("ZAREJESTROWANA", context.get("status"));
            assertEquals("Nadawca: Nadawca Testowy\nOpis: Wezwanie", context.get("pp_opis_zadania"));
            // The subproject is found by name, which must equal the generated number, and its type
            // must carry symbol KZP.
            assertEquals("KZP", jdbc().queryForObject("select t.symbol from pm_mpp_project p join pm_mpp_projecttype t on t.id = p.type_id"
                    + " where p.name = ?", String.class, number));
            // string_agg orders the three index rows by symbol: adreskorespondencyjny,
            // iddokumentu, osobarejestrujca. The joined value is therefore address, number, then
            // registering person.
            assertEquals("ul. Boczna 2|" + number + "|Roman Rejestrator", jdbc().queryForObject("select string_agg(i.value, '|' order by"
                    + " i.symbol) from pm_mpp_project p join pm_mpp_project_index i on i.project_id = p.id where p.name = ? and i.symbol"
                    + " in ('iddokumentu', 'osobarejestrujca', 'adreskorespondencyjny')", String.class, number));
            assertEquals("ul. Boczna 2|601", jdbc().queryForObject("select adres_dk || '|' || nr_tel from pm_st_kontrahent where nip = '7770001'",
                    String.class));
            // Waits up to 5000 ms for a single message, because the mail may be delivered after
            // the agent returns.
            assertTrue(greenMail.waitForIncomingEmail(5000, 1));
            MimeMessage message = greenMail.getReceivedMessages()[0];
            assertEquals("olga@localhost", message.getAllRecipients()[0].toString());
            // The body is the first part of a multipart message, with both placeholders replaced
            // by the generated number and the sender's name.
            assertEquals("Nowe pismo " + number + " od Nadawca Testowy", ((MimeMultipart) message.getContent()).getBodyPart(0).getContent());
        } finally {
            greenMail.stop();
        }
    }

    @Test
    public void theControllerHandsEachReceiverInTurnTheTaskAndKeepsTheOthersInTheReceiversTable() throws Exception {
        user("kp_odb1", "Anna", "Pierwsza", null);
        user("kp_odb2", "Beata", "Druga", null);
        // Seeds a receivers table of two logins; lista_loginow in the context starts as kp_odb2
        // only.
        String processId = startKp("lista_odbiorcow", "kp_odb1;kp_odb2", "lista_loginow", "kp_odb2", "Action", "przekaz",
                "przeslane_przez_login", "admin");
        // The counter and flag are passed by reference: Controller writes the_value back into
        // them, and the second call reuses the same objects.
        AppParameter counter = new AppParameter("licznik_utworzonych_zad", 0L);
        AppParameter created = new AppParameter("status_utworzonych_zada", "false");
        AppParameter logins = new AppParameter("lista_loginow", "kp_odb1;kp_odb2");

        // First pass with counter 0 gives the task to the first login, kp_odb1, and leaves the
        // remaining receiver, kp_odb2 (Beata Druga), in the receivers fields. It raises the
        // counter to 1 and leaves the flag false.
        Controller.execute(counter, created, new AppParameter("processId", processId), new AppParameter("activityId", null), logins);

        Map<String, Object> context = processService.getProcessContext(processId);
        assertEquals("kp_odb1", context.get("uzytkownik_obslugujacy"));
        assertEquals("kp_odb1", context.get("uczestnik_procesu"));
        assertEquals("Beata Druga", context.get("nazwisko_i_imie"));
        assertEquals("kp_odb2", context.get("nazwisko_i_imie_login"));
        assertEquals("WYSŁANO", context.get("status_wyslania"));
        assertEquals(1L, counter.the_value);
        assertEquals("false", created.the_value);

        // Second pass with counter 1 picks the next login, kp_odb2, and sets the flag to "true"
        // because both logins from kp_odb1;kp_odb2 have now been handled.
        Controller.execute(counter, created, new AppParameter("processId", processId), new AppParameter("activityId", null), logins);

        assertEquals("kp_odb2", processService.getProcessContext(processId).get("uzytkownik_obslugujacy"));
        assertEquals("true", created.the_value);
    }

    @Test
    public void theGoBackReceiverAndThenTheObservingSenderGetTheirTasksAndOnlyTheSendersIsTicked() throws Exception {
        // Observers are kp_odb1 and admin, the sender is admin and the task currently belongs to
        // kp_odb1.
        String processId = startKp("obserwujacy", "kp_odb1;admin", "przeslane_przez_login", "admin", "uzytkownik_obslugujacy", "kp_odb1");
        AppParameter checkBox = new AppParameter("check_box", true);
        AppParameter senderCheckBox = new AppParameter("check_box2", true);
        AppParameter counter = new AppParameter("licznik_zadan_obserwuja", 0L);
        AppParameter created = new AppParameter("status_obserwowanych_za", "false");

        // First pass sends the task back to kp_odb1 and clears both check boxes; the flag stays
        // false while observers remain.
        OdeslijCheckBoxSetter.execute(checkBox, senderCheckBox, new AppParameter("processId", processId), new AppParameter("activityId", null),
                counter, created);

        Map<String, Object> context = processService.getProcessContext(processId);
        assertEquals("kp_odb1", context.get("uzytkownik_obslugujacy"));
        assertEquals("kp_odb1", context.get("uczestnik_procesu"));
        assertEquals(false, senderCheckBox.the_value);
        assertEquals(false, checkBox.the_value);
        assertEquals("false", created.the_value);

        // Second pass reaches admin, who is both observer and sender, so only the sender's check
        // box check_box2 is ticked and the flag becomes "true".
        OdeslijCheckBoxSetter.execute(checkBox, senderCheckBox, new AppParameter("processId", processId), new AppParameter("activityId", null),
                counter, created);

        assertEquals("admin", processService.getProcessContext(processId).get("uzytkownik_obslugujacy"));
        assertEquals(true, senderCheckBox.the_value);
        assertEquals("true", created.the_value);
    }
}
