/*
 * Stores two queries under one name in pm_querydatachooser, one for the internal database and one
 * flagged external, and checks that DBTools.GetDataFromDB runs both with their declared
 * parameters. The external query reaches the embedded database through a pm_externaldbconf row,
 * and rows from both queries come back in one list. A parameter list that no longer fits the
 * external SQL makes the whole call return null.
 */
package com.valdador.pwfl.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.talrarex.listener.PlusWorkflowListener;
import com.valdador.pwfl.ContextTest;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;

public class DBToolsTest extends ContextTest {

    /**
     * Unique prefix shared by the contractor names, the query name and the external configuration
     * name.
     */
    private final String run = "K2-" + System.nanoTime();

    @Autowired
    private DataSource dataSource;

    @Test
    public void storedQueriesOfTheNameRunOnTheInternalAndTheExternalDatabaseWithTheirParameters() throws Exception {
        JdbcTemplate jdbc = new JdbcTemplate(dataSource);
        jdbc.update("insert into pm_box_kontrahent (kontrahent, nip_kontrahenta) values (?, '1'), (?, '2')", run + "a", run + "b");
        // Points the external configuration at the embedded database's postgres database, where
        // the test expects the rows inserted above to be visible.
        jdbc.update("insert into pm_externaldbconf (name, driver, url, login, password) values (?, 'org.postgresql.Driver', ?, 'postgres', '')",
                run, PlusWorkflowListener.embeddedDatabase.get().getJdbcUrl("postgres", "postgres"));
        String insertQuery = "insert into pm_querydatachooser (name, query, countquery, parameters, externaldb, externaldbconfname,"
                + " fullclassname) values (?, ?, ?, ?, ?, ?, ?)";
        // DCKEY:string binds the search text to the single placeholder.
        jdbc.update(insertQuery, run, "select kontrahent, nip_kontrahenta from pm_box_kontrahent where kontrahent like ? order by kontrahent",
                "select count(*) from pm_box_kontrahent where kontrahent like ?", "DCKEY:string", "FALSE", null, null);
        // Two parameters for two placeholders: DCKEY takes the search text and nip takes the
        // criteria entry of that name.
        jdbc.update(insertQuery, run, "select kontrahent as Nazwa from pm_box_kontrahent where kontrahent like ? and nip_kontrahenta = ?",
                "select count(*) from pm_box_kontrahent where kontrahent like ? and nip_kontrahenta = ?", "DCKEY,nip:string", "TRUE", run,
                ExternalDBIntegration.class.getName());

        Map<String, String> criteria = new HashMap<>();
        // The LIKE pattern run% matches both contractors.
        criteria.put("GetDataChooserContentServlet_parameter_query", run + "%");
        criteria.put("nip", "2");
        List<Map<String, String>> rows = DBTools.GetDataFromDB(run, criteria);

        // Three rows: the internal query returns a and b (2), and the external query adds only b,
        // the one with nip 2 (1).
        assertEquals(3, rows.size());
        assertEquals(Arrays.asList(run + "a", "1"), Arrays.asList(rows.get(0).get("kontrahent"), rows.get(0).get("nip_kontrahenta")));
        assertEquals(run + "b", rows.get(1).get("kontrahent"));
        // The key is nazwa in lower case although the SQL alias is Nazwa, because PostgreSQL folds
        // unquoted identifiers to lower case.
        assertEquals(run + "b", rows.get(2).get("nazwa"));

        // The external query now declares one parameter for SQL with two placeholders; the whole
        // call then returns null instead of the internal rows alone.
        jdbc.update("update pm_querydatachooser set parameters = 'DCKEY' where name = ? and externaldb = 'TRUE'", run);
        assertNull(DBTools.GetDataFromDB(run, criteria));
    }
}
