/*
 * Checks the form validators of the stelmet_poczta_wychodza process in its kw variant. Each test
 * configures one validator class on one activity definition, starts a process as admin, and
 * accepts the open activity with a transition and field values. The ActivityAcceptance result is
 * then read for success, messages, per-field errors and confirmations. A confirmation lets the
 * acceptance succeed, but it still has to be answered before the activity moves on.
 */
package com.valdador.pwfl.util.extension.P0076.proces.pocztaw.validator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.valdador.pwfl.archive.DocumentClass;
import com.valdador.pwfl.form.service.support.ActivityCustomClasses;
import com.valdador.pwfl.form.util.object.ActivityAcceptance;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.util.extension.P0076.proces.pocztap.CorrespondenceTestSupport;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

import org.junit.Test;
import org.springframework.transaction.annotation.Transactional;

@Transactional
public class OutgoingCorrespondenceValidatorsTest extends CorrespondenceTestSupport {

    /**
     * Today's date is formatted once when the class loads, in the yyyy-MM-dd form the date fields
     * use, so the tests can give dates that are neither past nor future.
     */
    private static final String TODAY = new SimpleDateFormat("yyyy-MM-dd").format(new Date());

    /**
     * Configures the validator on the activity definition and then starts a process. Only
     * CheckRequiredDocumentValidator receives the field names nip and adresat, which it uses to
     * find the contractor; any other validator gets an empty array.
     */
    private String letter(String activityDefId, Class<?> validator, Object... nameValues) {
        configure("kw", activityDefId, ActivityCustomClasses.VALIDATOR, validator, validator == CheckRequiredDocumentValidator.class
                ? new String[] {"nip", "adresat"} : new String[0]);
        return start("stelmet_poczta_wychodza", "kw", "admin", nameValues);
    }

    @Test
    public void registrationChecksTheCaseTheNotifiedAndTheOrderDateAndAsksAboutAFutureDocumentDate() throws Exception {
        String processId = letter("zadanie_1", PocztaWValidator.class);
        String activityId = openedActivity(processId);

        // This one submission holds three faults: nr_sprawy_stelmet without a description, kp_a
        // listed twice in nazwisko_i_imie_login, and a data_zlecenia_wysylki in the past.
        ActivityAcceptance refused = accept(processId, activityId, "rejestruj", "admin", "nr_sprawy_stelmet", "S/2", "nazwisko_i_imie_login",
                "kp_a;kp_b;kp_a", "data_zlecenia_wysylki", "2000-01-01", "data_dokumentu", TODAY);
        assertFalse(refused.isSuccess());
        // The first two faults arrive joined by <BR> in one message and the date fault in a second
        // one, so the order of the checks fixes this list.
        assertEquals(Arrays.asList("Proszę dodać opis sprawy Acme<BR>Proszę usunąć powtarzające się osoby w tabeli o nazwie POWIADOMIENIE O WYSYŁCE<BR>",
                "Data zlecenia wysyłki nie może być wcześniejsza niż dzień bieżący<BR>"), refused.getMessages());

        // A future data_dokumentu is not an error: the acceptance succeeds but carries a
        // confirmation, and the activity stays open until that confirmation is answered.
        ActivityAcceptance asked = accept(processId, activityId, "rejestruj", "admin", "data_zlecenia_wysylki", TODAY, "data_dokumentu", "2099-01-01");
        assertTrue(asked.isSuccess());
        assertEquals("Czy na pewno data dokumentu ma być późniejsza niż dzień bieżący?", asked.getConfirmations().get(0).getMessage());
        assertEquals(activityId, openedActivity(processId));
    }

    @Test
    public void packingNeedsTheAddressFieldsTheMassAndTheDetailsOfARegisteredLetter() throws Exception {
        String processId = letter("paczkowanie_koresponden", PocztaWValidator.class);
        // passTo moves the process to paczkowanie_koresponden and returns that activity's id. The
        // fields given here all pass, which leaves mass, shipping details and kraj_europejski
        // empty.
        ActivityAcceptance refused = accept(processId, passTo(processId, "paczkowanie_koresponden"), "przekaz_do_wysylki", "admin", "nip", "1", "adres", "ul. A 1",
                "kod_pocztowy", "60-001", "miejscowosc", "Poznań", "kraj", "Polska", "zawartosc", "Pismo", "metoda_wyslania", "Poczta",
                "data_zlecenia_wysylki", TODAY, "data_wyslania", TODAY, "rodzaj_przesylki", "List polecony");

        // Only kraj_europejski is reported as a field error; mass and shipping details come as
        // messages after the general Sprawdź formularz one.
        assertEquals(Arrays.asList("kraj_europejski"), Arrays.asList(refused.getErrors().keySet().toArray()));
        assertEquals(Arrays.asList("Sprawdź formularz", "Proszę uzupełnić pole Masa", "Proszę uzupełnić pole Szczegóły wysłania"),
                refused.getMessages());
    }

    @Test
    public void aContractorNamedByItsCompanyNameThatRequiresAttachmentsNeedsADocumentOfOutgoingCorrespondence() throws Exception {
        // zalacznik_fsp tak marks this contractor as needing an attachment, and adresat is set
        // equal to its nazwa_firmy below so the validator matches it.
        jdbc().update("insert into pm_st_kontrahent (nip, nazwa_firmy, nazwa_fsp, zalacznik_fsp) values ('8880002', 'Firma Adresat', 'FA', 'tak')");
        // The required attachment must be a document of the class with this name, so the class is
        // created before the process starts.
        DocumentClass documentClass = new DocumentClass();
        documentClass.setName("Korespondencja wychodząca");
        documentClass.setDirectory(ServiceFactory.getArchiveStorageService().getDirectory(1L));
        ServiceFactory.getDocumentClassService().createDocumentClass(documentClass);
        String processId = letter("zadanie_1", CheckRequiredDocumentValidator.class, "nip", "8880002", "adresat", "Firma Adresat");
        String activityId = openedActivity(processId);

        assertEquals(Arrays.asList("Proszę podłączyć załącznik."), accept(processId, activityId, "rejestruj", "admin").getMessages());

        // Attaching a document of that class to the process at the open activity lets the same
        // acceptance pass.
        ServiceFactory.getDocumentService().attachDocumentToProcess(document(documentClass, "pismo"), "admin", processId, activityId);
        assertTrue(accept(processId, activityId, "rejestruj", "admin").isSuccess());
    }
}
