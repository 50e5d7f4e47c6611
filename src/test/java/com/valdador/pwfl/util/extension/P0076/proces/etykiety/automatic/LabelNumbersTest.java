/*
 * Starts etykiety label processes and st_faktury invoice processes through ProcessService, then
 * calls the static steps PobierzNumer, PobierzNumerSegregatora and PrzypiszNumerSegregatora
 * directly. It checks the numbers these steps write into the process context and into the
 * pm_idx_st_faktury index table. The helper process turns alternating name/value arguments into
 * process variables, label fixes the label definition and package, and variable reads one context
 * entry back.
 */
package com.valdador.pwfl.util.extension.P0076.proces.etykiety.automatic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.valdador.pwfl.ContextTest;
import com.valdador.pwfl.workflow.process.ProcessService;
import com.valdador.pwfl.workflow.process.util.ProcessBuilderDefinition;

import java.util.HashMap;
import java.util.Map;

import javax.sql.DataSource;

import org.enhydra.shark.api.internal.toolagent.AppParameter;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.transaction.annotation.Transactional;

/**
 * Under the Spring test context, each test's transaction is rolled back by default, together with
 * every process and index row the test created.
 */
@Transactional
public class LabelNumbersTest extends ContextTest {

    @Autowired
    private ProcessService processService;

    @Autowired
    private DataSource dataSource;

    /**
     * Each test instance gets a fresh value. Used as spolka_identyfikator, it keeps this test's
     * counters apart from earlier data, so numbering starts at one.
     */
    private final String run = "L" + System.nanoTime();

    private String process(String processDefId, String packageId, Object... nameValues) {
        Map<String, Object> variables = new HashMap<>();
        // Arguments are read in pairs: the name at an even index and the value after it. An odd
        // count throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < nameValues.length; i += 2) {
            variables.put((String) nameValues[i], nameValues[i + 1]);
        }
        return processService.createProcess(new ProcessBuilderDefinition(processDefId, "admin", null, packageId, variables));
    }

    private String label(Object... nameValues) {
        return process("etykiety", "stelmet_etykiety", nameValues);
    }

    private Object variable(String processId, String name) {
        return processService.getProcessContext(processId).get(name);
    }

    @Test
    public void theDocumentNumberIsTheFirstOfTheReservedRangeOfCodes() throws Exception {
        String processId = label("spolka_identyfikator", run, "typ_dokumentu_identyfik", "F", "liczba_kodow_do_wydruko", 3L);

        // With liczba_kodow_do_wydruko 3, the first call takes codes 1 to 3 and reports the first,
        // F000001. The second call continues at 1 + 3 = 4.
        PobierzNumer.execute(null, null, new AppParameter("processId", processId));
        assertEquals(run + "F000001", variable(processId, "numer_dokumentu"));

        PobierzNumer.execute(null, null, new AppParameter("processId", processId));
        assertEquals(run + "F000004", variable(processId, "numer_dokumentu"));
    }

    @Test
    public void binderNumbersCountPerLocationTypeAndMarkerForLettersAndContractsAndGloballyForInvoices() throws Exception {
        String letters = label("spolka_identyfikator", run, "typ_dokumentu_identyfik", "P", "oznaczenie_segregatora", "A");
        // Two calls for the same company, type P and marker A count up to 002. That number follows
        // the S prefix, the run, the type and the marker.
        PobierzNumerSegregatora.execute(null, null, new AppParameter("processId", letters));
        PobierzNumerSegregatora.execute(null, null, new AppParameter("processId", letters));
        assertEquals("S" + run + "PA002", variable(letters, "numer_segregatora"));

        String invoices = label("spolka_identyfikator", run, "typ_dokumentu_identyfik", "F", "oznaczenie_segregatora", "A");
        PobierzNumerSegregatora.execute(null, null, new AppParameter("processId", invoices));
        // Type F is expected to yield S and five digits with neither the run nor the marker, so
        // only the shape can be asserted.
        assertTrue(((String) variable(invoices, "numer_segregatora")).matches("S\\d{5}"));
    }

    @Test
    public void theBinderNumberGoesToTheInvoicesWhoseBarcodesLieInTheRange() throws Exception {
        String first = process("st_faktury", "stelmet_fakt", "nr_barcode", "X3F000010");
        String last = process("st_faktury", "stelmet_fakt", "nr_barcode", "X3F000012");
        String after = process("st_faktury", "stelmet_fakt", "nr_barcode", "X3F000013");
        String otherKind = process("st_faktury", "stelmet_fakt", "nr_barcode", "X3P000011");
        String label = label("pierwszy_dokument_w_seg", "X3F000010", "ostatni_dokument_w_seg", "X3F000012", "numer_segregatora", "S00042");

        // The label's first and last barcodes bound the range, and its numer_segregatora is the
        // value written into the in_columnName column for the matching st_faktury processes.
        PrzypiszNumerSegregatora.execute(new AppParameter("in_activityId", null), new AppParameter("in_processId", label),
                new AppParameter("in_processDefId", "st_faktury"), new AppParameter("in_columnName", "numer_segregatora"));

        JdbcTemplate jdbc = new JdbcTemplate(dataSource);
        String sql = "select numer_segregatora from pm_idx_st_faktury where processid = ?";
        assertEquals("S00042", jdbc.queryForObject(sql, String.class, first));
        assertEquals("S00042", jdbc.queryForObject(sql, String.class, last));
        // X3F000013 lies past the last barcode and X3P000011 has type P instead of F, so both keep
        // an empty index value.
        assertEquals("", jdbc.queryForObject(sql, String.class, after));
        assertEquals("", jdbc.queryForObject(sql, String.class, otherKind));
    }
}
