/*
 * Creates an st_faktury process for an invoice whose seller tax number matches a freshly inserted
 * pm_st_klient row, then runs AktualizacjaDK on its first open activity. It checks the single kp
 * process that the step is expected to start, found through the id_procesu_faktur index. The
 * expected kp variables combine invoice fields with the address columns of that client row.
 */
package com.valdador.pwfl.util.extension.P0076.proces.faktur.automatic;

import static org.junit.Assert.assertEquals;

import com.valdador.pwfl.ContextTest;
import com.valdador.pwfl.util.FinderFactory;
import com.valdador.pwfl.workflow.process.ProcessService;
import com.valdador.pwfl.workflow.process.util.ProcessBuilderDefinition;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.enhydra.shark.api.internal.toolagent.AppParameter;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.transaction.annotation.Transactional;

/** The engine runs AktualizacjaDK to register the invoice as incoming correspondence ("kp" process). */
@Transactional
public class AktualizacjaDKTest extends ContextTest {

    @Autowired
    private ProcessService processService;

    @Autowired
    private DataSource dataSource;

    @Test
    public void anIncomingCorrespondenceProcessIsStartedWithTheSellersAddress() throws Exception {
        // nanoTime modulo 100000000 gives a tax number unlikely to match another client, so the
        // address can only come from the row inserted here.
        String nip = "629-" + System.nanoTime() % 100000000;
        new JdbcTemplate(dataSource).update("insert into pm_st_klient (nazwa, nip, nrsap, miasto, kodpocztowy, ulica, kraj, spolka, typ)"
                + " values ('Tartak', ?, 'D1', 'Sulechów', '66-100', 'Leśna 1', 'PL', 'S1', 'D')", nip);
        Map<String, Object> invoice = new HashMap<>();
        invoice.put("zrodlo_wplywu", "Papier");
        invoice.put("nabywca", "Stelmet Sp. z o.o.");
        invoice.put("data_wplywu_dokumentu", "2024-05-10");
        invoice.put("sprzedawca", "Tartak");
        invoice.put("nip_sprzedawcy", nip);
        invoice.put("nr_faktury", "FV/7/2024");
        invoice.put("nr_barcode", "FK0001");
        String processId = processService.createProcess(new ProcessBuilderDefinition("st_faktury", "admin", null, "stelmet_fakt", invoice));
        // The step needs an activity id as well as the process id, so the first open activity of
        // the new process is used.
        String activityId = FinderFactory.getActivityFinder().findOpenedActivities(processId).get(0).getActivityId();

        AktualizacjaDK.execute(new AppParameter("Trans", null), new AppParameter("ActivityId", activityId),
                new AppParameter("ProcessId", processId));

        // Looks up kp processes by the invoice process id in id_procesu_faktur; any count other
        // than one fails the test.
        List<String> started = FinderFactory.getProcessFinder().findProcessIdsByIndexes("kp",
                Collections.<String, Object>singletonMap("id_procesu_faktur", processId));
        assertEquals(1, started.size());
        assertEquals("admin", processService.getProcess(started.get(0)).getRequester());
        Map<String, Object> kp = processService.getProcessContext(started.get(0));
        // spolka takes nabywca, data_wplywu takes data_wplywu_dokumentu, and
        // nazwa_lub_nazwisko_i_im takes sprzedawca.
        assertEquals("Stelmet Sp. z o.o.", kp.get("spolka"));
        assertEquals("2024-05-10", kp.get("data_wplywu"));
        assertEquals("Tartak", kp.get("nazwa_lub_nazwisko_i_im"));
        // adres, kod_pocztowy and miejscowosc come from the ulica, kodpocztowy and miasto columns
        // of the client row found by nip_sprzedawcy.
        assertEquals("Leśna 1", kp.get("adres"));
        assertEquals("66-100", kp.get("kod_pocztowy"));
        assertEquals("Sulechów", kp.get("miejscowosc"));
        assertEquals("OBSŁUGA AUTOMATYCZNA", kp.get("sposob_obslugi"));
        // opis_dokumentu prefixes nr_faktury with a fixed text, and nr_barcode is copied
        // unchanged.
        assertEquals("Faktura nr: FV/7/2024", kp.get("opis_dokumentu"));
        assertEquals("FK0001", kp.get("nr_barcode"));
    }
}
