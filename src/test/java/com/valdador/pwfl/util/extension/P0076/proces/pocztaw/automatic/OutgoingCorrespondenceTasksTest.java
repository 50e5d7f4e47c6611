/*
 * Drives the automatic steps of the stelmet_poczta_wychodza process in its kw variant against
 * dictionary rows seeded in setUp, then checks the process context those steps leave. Each test
 * starts a process as kw_nadawca through startKw and runs one step class, StartProcesu,
 * NadanieNrDziennika or ZapiszDaneDoKorespondencji, on the activity open at that moment. It then
 * reads the result back, either from processService or from the contractor row with jdbc. The
 * company, registry and contractor rows must exist before any step runs, because the steps look
 * them up to fill the context.
 */
package com.valdador.pwfl.util.extension.P0076.proces.pocztaw.automatic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.valdador.pwfl.util.extension.P0076.proces.pocztap.CorrespondenceTestSupport;

import java.util.Map;

import org.enhydra.shark.api.internal.toolagent.AppParameter;
import org.junit.Before;
import org.junit.Test;
import org.springframework.transaction.annotation.Transactional;

@Transactional
public class OutgoingCorrespondenceTasksTest extends CorrespondenceTestSupport {

    /**
     * Id of the sending user from setUp; the first test expects spolka, kod_spolki and
     * kancelaria_login to be worked out from this user's group, role place and the seeded rows.
     */
    private long sender;

    /** An employee of the company "Wysylkowa Testowa SA" (group Wysylkowa_Pracownik) in Gniezno, whose registry is kw_kancelaria. */
    @Before
    public void setUp() {
        sender = user("kw_nadawca", "Witold", "Nadawca", null);
        group("kw_pracownicy", "Wysylkowa_Pracownik", sender);
        // The role's place is the value the first test expects in miejsce_rejestracji, and it is
        // also the miejsce the pm_st_miejsce_skan row maps to the kw_kancelaria login.
        role("stelmet_poczta_wychodza:kw:pracownik", "Gniezno", sender);
        // kod becomes kod_spolki in the context, and the journal-number pattern asserted below
        // contains this row's dziennik_kod WT.
        jdbc().update("insert into pm_st_spolki (kod, nazwa, dziennik_kod, nazwa_grupy_pracownikow) values ('KWT', 'Wysylkowa Testowa SA', 'WT', 'Wysylkowa')");
        jdbc().update("insert into pm_st_miejsce_skan (kod, login, miejsce, spolka) values ('WQ', 'kw_kancelaria', 'Gniezno', 'Wysylkowa Testowa SA')");
        // The doubled quote is SQL escaping, so nazwa_firmy holds a single apostrophe; the last
        // test relies on apostrophes surviving the save step.
        jdbc().update("insert into pm_st_kontrahent (nip, nazwa_firmy) values ('8880001', 'Odbiorca O''Brien')");
    }

    /**
     * The name/value pairs go into the starting context, so a call with no arguments models a
     * letter started from the form with nothing filled in.
     */
    private String startKw(Object... nameValues) {
        return start("stelmet_poczta_wychodza", "kw", "kw_nadawca", nameValues);
    }

    /**
     * Runs StartProcesu on the activity open now and returns the whole context afterwards; trans
     * is passed as null.
     */
    private Map<String, Object> startTask(String processId) throws Exception {
        StartProcesu.execute(new AppParameter("trans", null), new AppParameter("activityId", openedActivity(processId)),
                new AppParameter("processId", processId));
        return processService.getProcessContext(processId);
    }

    @Test
    public void aLetterStartedFromTheFormIsPreparedWithTheSendersCompanyPlaceAndRegistry() throws Exception {
        // Gives a registry role for the same place before the process starts.
        role("stelmet_poczta_wychodza:kw:kancelaria", "Gniezno");

        Map<String, Object> context = startTask(startKw());

        // These are the values the start step sets when the context starts empty: manual handling,
        // physical channel, size A, a default shipping method and inicjator UZYTKOWNIK.
        assertEquals("OBSŁUGA RĘCZNA", context.get("sposob_obslugi"));
        assertEquals("Fizyczny", context.get("kanal_wyslania"));
        assertEquals("UZYTKOWNIK", context.get("inicjator"));
        assertEquals("A", context.get("gabaryt"));
        assertEquals("Poczta Polska", context.get("metoda_wyslania"));
        assertEquals("Gniezno", context.get("miejsce_rejestracji"));
        assertEquals("Wysylkowa Testowa SA", context.get("spolka"));
        assertEquals("KWT", context.get("kod_spolki"));
        assertEquals("kw_kancelaria", context.get("kancelaria_login"));
    }

    @Test
    public void aLetterRegisteredByTheRegistryIsInPreparationWithTheZoneOfItsCountry() throws Exception {
        // The process is started with kraj tl while the row's kod is TL, so kraj_europejski and
        // strefa are copied only if the lookup ignores case.
        jdbc().update("insert into pm_st_kraj (nazwa, kod, kraj_europejski, strefa) values ('Testlandia', 'TL', 'TAK', 'Strefa B')");

        Map<String, Object> context = startTask(startKw("sposob_obslugi", "OBSŁUGA RĘCZNA", "kraj", "tl"));

        // Giving sposob_obslugi at start turns inicjator into KANCELARIA, in contrast to the
        // empty-context case above where it was UZYTKOWNIK.
        assertEquals("KANCELARIA", context.get("inicjator"));
        assertEquals("W PRZYGOTOWANIU", context.get("status"));
        assertEquals("TAK", context.get("kraj_europejski"));
        assertEquals("Strefa B", context.get("strefa"));
    }

    @Test
    public void aLetterAlreadySentGetsItsJournalNumberAndNoShippingDefaults() throws Exception {
        // With OBSŁUGA UPROSZCZONA the letter counts as already sent. The step sets status WYSŁANA
        // and draws a journal number at once, and it leaves gabaryt empty instead of the A
        // default. It also copies adresat and adres into the correspondence fields.
        Map<String, Object> context = startTask(startKw("sposob_obslugi", "OBSŁUGA UPROSZCZONA", "spolka", "Wysylkowa Testowa SA",
                "adresat", "Jan Adresat", "adres", "ul. Prosta 1"));

        assertEquals("WYSŁANA", context.get("status"));
        // The pattern is W, then the WT dziennik_kod, then two digits and seven digits; the
        // message argument prints the actual number when the match fails.
        assertTrue((String) context.get("id_dokumentu"), ((String) context.get("id_dokumentu")).matches("WWT\\d{2}\\d{7}"));
        assertEquals("", context.get("gabaryt"));
        assertEquals("Jan Adresat", context.get("adresat_do_korespondenc"));
        assertEquals("ul. Prosta 1", context.get("adres_do_korespondencji"));
    }

    @Test
    public void theJournalNumberIsGivenOnceAndTheAddressCopiedForShipping() throws Exception {
        String processId = startKw("spolka", "Wysylkowa Testowa SA", "miejsce_rejestracji", "Gniezno", "adres", "ul. Prosta 1",
                "kraj", "Polska");
        // One parameter array serves both calls, so the second call targets the same activity as
        // the first.
        AppParameter[] parameters = {new AppParameter("trans", null), new AppParameter("activityId", openedActivity(processId)),
                new AppParameter("processId", processId)};

        NadanieNrDziennika.execute(parameters[0], parameters[1], parameters[2]);
        String number = (String) processService.getProcessContext(processId).get("id_dokumentu");
        // A second run must keep the number from the first run instead of drawing a new one.
        NadanieNrDziennika.execute(parameters[0], parameters[1], parameters[2]);

        Map<String, Object> context = processService.getProcessContext(processId);
        assertTrue(number, number.matches("WWT\\d{2}\\d{7}"));
        assertEquals(number, context.get("id_dokumentu"));
        assertEquals("ul. Prosta 1", context.get("adres_do_korespondencji"));
        // Besides the number, the step copies adres and kraj into the correspondence fields and
        // resolves kancelaria_login from miejsce_rejestracji.
        assertEquals("Polska", context.get("kraj_do_korespondencji"));
        assertEquals("kw_kancelaria", context.get("kancelaria_login"));
    }

    @Test
    public void aRememberedOtherAddressIsSavedForTheContractor() throws Exception {
        // adres_korespondencyjny inny together with zapamietaj_adres_do_kor true is the case in
        // which the save step writes the correspondence data to the contractor found by nip.
        String processId = startKw("adresat", "Odbiorca O'Brien", "nip", "8880001", "adres_korespondencyjny", "inny",
                "zapamietaj_adres_do_kor", true, "adresat_do_korespondenc", "Dział O'Brien", "adres_do_korespondencji", "ul. Krzywa 3",
                "nazwa_firmy_lub_nazwisk", "Jan Kontakt");

        ZapiszDaneDoKorespondencji.execute(new AppParameter("activityId", openedActivity(processId)), new AppParameter("processId", processId));

        // Joining the four columns with | checks them in one query; nazwa_firmy_lub_nazwisk is
        // expected in osoba_kontaktowa, and both apostrophes must come through unchanged.
        assertEquals("Dział O'Brien|ul. Krzywa 3|inny|Jan Kontakt", jdbc().queryForObject("select nazwa_firmy_dk || '|' || adres_dk || '|'"
                + " || adres_korespondencyjny || '|' || osoba_kontaktowa from pm_st_kontrahent where nip = '8880001'", String.class));
    }
}
