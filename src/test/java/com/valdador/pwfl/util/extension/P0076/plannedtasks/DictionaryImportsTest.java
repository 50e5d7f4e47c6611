/*
 * Writes each dictionary import's XML into a temporary file, registers it as a due row in the
 * scheduled-task tables with the file path as its only parameter, and lets the program's runner
 * execute every due task in one pass. Running the whole set twice with the same keys but a new
 * description, then reading the rows back by key, checks that the second pass changes the existing
 * rows instead of adding copies.
 */
package com.valdador.pwfl.util.extension.P0076.plannedtasks;

import static org.junit.Assert.assertEquals;

import com.talrarex.util.scheduledTasks.ScheduledTasksRunner;
import com.valdador.pwfl.ContextTest;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Timestamp;

import javax.sql.DataSource;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;

/** The dictionary imports as scheduled tasks: each reads its XML file, adds the new entries and updates the known ones. */
public class DictionaryImportsTest extends ContextTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Autowired
    private DataSource dataSource;

    @Autowired
    private ScheduledTasksRunner runner;

    /**
     * Suffix carried by every key this test instance writes, so rows left by earlier runs in the
     * same database do not collide with its lookups.
     */
    private final String run = "i" + System.nanoTime();

    /**
     * The XML is wrapped in a dane root element; next_run one second in the past makes the runner
     * treat the task as due on its next pass, and the file path is stored at parameter position 1.
     */
    private void schedule(Class<?> type, String method, String xml) throws Exception {
        File file = folder.newFile();
        Files.write(file.toPath(), ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><dane>" + xml + "</dane>").getBytes(StandardCharsets.UTF_8));
        JdbcTemplate jdbc = new JdbcTemplate(dataSource);
        long id = jdbc.queryForObject("insert into pm_scheduled_tasks (name, class_name, method_name, next_run) values (?, ?, ?, ?) returning id",
                Long.class, type.getSimpleName(), type.getName(), method, new Timestamp(System.currentTimeMillis() - 1000));
        jdbc.update("insert into pm_scheduled_task_params (task_id, position, value) values (?, 1, ?)", id, file.getPath());
    }

    /**
     * Schedules all seven imports before a single runner pass, so their relative order is left to
     * the runner.
     */
    private void importAll(String description) throws Exception {
        schedule(ImportFormyPlatnosci.class, "execute", "<for_platnosci Kod='" + run + "' Opis='" + description + "'/>");
        schedule(ImportWaluty.class, "execute", "<waluty><waluta Kod='" + run + "' Opis='" + description + "'/></waluty>");
        schedule(ImportWarunkiPlatnosci.class, "execute", "<war_platnosci Term='" + run + "' TermOpis='" + description
                + "' TermKod='T1' IloscDni='14' TypWarunku='D'/>");
        schedule(ImportMpk.class, "execute", "<MPK MPK='" + run + "' MPKOpis='" + description + "' Wlasciciel='jan'/>");
        // The tax import gets a fixed description, so only its row count is checked below.
        schedule(ImportPodatek.class, "execute", "<podatek Kod='" + run + "' Opis='VAT' Stawka='23'/>");
        schedule(ImportKontrahentow.class, "execute", "<Klient Nazwa='" + description + "' NIP='123' NrSAP='" + run + "' Miasto='Gdańsk'"
                + " KodPocztowy='80-001' Ulica='Długa 1' Kraj='PL' TerminPlatnosci='14' Spolka='1000' Typ='D' OsobaOdpowiedzialna='jan'/>");
        schedule(ImportRachunkowKontrahentow.class, "execute", "<SupplierBank IBAN='PL" + run + "' AccountNumber='1' BankNumber='2'"
                + " CorporateGroupID='G' Location='" + description + "' SupplierNumber='" + run + "' TypKonta='K'/>");
        runner.runDueTasks();
    }

    /**
     * Binds run to the single placeholder; queryForObject fails when a lookup finds more than one
     * row, so a duplicate added by the second pass also fails the test.
     */
    private String value(String sql) {
        return new JdbcTemplate(dataSource).queryForObject(sql, String.class, run);
    }

    @Test
    public void eachImportAddsNewEntriesAndUpdatesKnownOnes() throws Exception {
        importAll("pierwszy");
        importAll("drugi");

        assertEquals("drugi", value("select opis from pm_st_formy_platnosci where kod = ?"));
        assertEquals("drugi", value("select opis from pm_st_waluty where currency = ?"));
        // Concatenating two columns checks the updated description and the unchanged day count in
        // one lookup.
        assertEquals("drugi|14", value("select opis || '|' || iloscdni from pm_st_warunki_platnosci where kod = ?"));
        assertEquals("drugi", value("select mpk_opis from pm_st_mpk where mpk = ?"));
        // The count is cast to text because value reads a String.
        assertEquals("1", value("select count(*)::text from pm_st_podatek where kod = ?"));
        assertEquals("drugi|Gdańsk", value("select nazwa || '|' || miasto from pm_st_klient where nrsap = ?"));
        assertEquals("drugi", value("select location from pm_st_rachunek where suppliernumber = ?"));
    }
}
