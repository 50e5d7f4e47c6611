/*
 * Runs WeryfikacjaOdczytuDanych on fresh invoice processes built by verify() and checks the read
 * status it leaves. setUp declares one required field for every kind, one required only for this
 * test's kind, and a default value for its type. Processes created earlier in a test stay visible
 * in the same transaction, which lets a later call see a duplicate.
 */
package com.valdador.pwfl.util.extension.P0076.proces.faktur.automatic;

import static org.junit.Assert.assertEquals;

import com.valdador.pwfl.ContextTest;
import com.valdador.pwfl.util.FinderFactory;
import com.valdador.pwfl.workflow.process.ProcessService;
import com.valdador.pwfl.workflow.process.util.ProcessBuilderDefinition;

import java.util.HashMap;
import java.util.Map;

import javax.sql.DataSource;

import org.enhydra.shark.api.internal.toolagent.AppParameter;
import org.junit.Before;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.transaction.annotation.Transactional;

/** The engine runs WeryfikacjaOdczytuDanych after the start task to judge whether the scan read everything. */
@Transactional
public class WeryfikacjaOdczytuDanychTest extends ContextTest {

    @Autowired
    private ProcessService processService;

    @Autowired
    private DataSource dataSource;

    /**
     * Per-run type, so the required field and the default below apply only to this test's kind.
     */
    private final String typ = "T" + System.nanoTime() % 100000000;

    @Before
    public void setUp() {
        JdbcTemplate jdbc = new JdbcTemplate(dataSource);
        jdbc.update("insert into pm_st_rodzaj_faktury (rodzaj_faktury, id_rodzaju_faktury, typ_faktury) values ('Testowa', 'TE', ?)", typ);
        jdbc.update("insert into pm_st_pola_wymagane (id_zmiennej, typ_zmiennej) values ('nr_faktury', 'F')");
        // The kind's id is generated, so it is found through a subselect on this run's type.
        jdbc.update("insert into pm_st_pola_wymagane (id_zmiennej, typ_zmiennej, rodzaj_id) select 'zs_t1_ksv', 'T', id"
                + " from pm_st_rodzaj_faktury where typ_faktury = ?", typ);
        jdbc.update("insert into pm_st_domyslne_wartosci (typ_faktury, id_zmiennej, wartosc) values (?, 'forma_platnosci', 'Przelew')", typ);
    }

    private Map<String, Object> verify(String nrFaktury, String kodyVat) throws Exception {
        Map<String, Object> read = new HashMap<>();
        read.put("typ_faktury", typ);
        read.put("nr_faktury", nrFaktury);
        // Left empty so the type's default can be filled in.
        read.put("forma_platnosci", "");
        // Semicolon-separated VAT codes; an empty entry, as in "23;", counts as missing.
        read.put("zs_t1_ksv", kodyVat);
        read.put("nr_barcode", "");
        read.put("nip_sprzedawcy", "571-" + typ);
        read.put("data_wystawienia_faktur", "2024-05-06");
        read.put("odczyt_danych_status", "BRAK DANYCH");
        String processId = processService.createProcess(new ProcessBuilderDefinition("st_faktury", "admin", null, "stelmet_fakt", read));
        String activityId = FinderFactory.getActivityFinder().findOpenedActivities(processId).get(0).getActivityId();
        WeryfikacjaOdczytuDanych.execute(new AppParameter("Trans", null), new AppParameter("ActivityId", activityId),
                new AppParameter("ProcessId", processId));
        return processService.getProcessContext(processId);
    }

    @Test
    public void completeDataIsMarkedCompleteAfterTheDefaultsAreFilledIn() throws Exception {
        // "23;8" has no empty entry, so the data is complete, and the empty payment form gets the
        // type's default.
        Map<String, Object> context = verify("FV/1", "23;8");

        assertEquals("DANE KOMPLETNE", context.get("odczyt_danych_status"));
        assertEquals("Przelew", context.get("forma_platnosci"));
    }

    @Test
    public void incompleteDataIsADuplicateOnlyWhenAnotherInvoiceHasTheSameNumberNipAndDate() throws Exception {
        assertEquals("BRAK DANYCH", verify("FV/2", "23;").get("odczyt_danych_status"));
        // The second FV/2 is still incomplete but has an earlier process with the same number, NIP
        // and date. The third has an empty number and stays BRAK DANYCH although its NIP and date
        // match.
        assertEquals("DUPLIKAT", verify("FV/2", ";5").get("odczyt_danych_status"));
        assertEquals("BRAK DANYCH", verify("", "23").get("odczyt_danych_status"));
    }
}
