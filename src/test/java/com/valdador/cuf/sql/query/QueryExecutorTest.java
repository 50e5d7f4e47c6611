/*
 * Checks that CommentTableScriptTools.insertComment writes one row with the given values. A
 * scratch comments table is created if it does not exist yet. The comment contains an apostrophe,
 * which must be stored as given. The row is read back by its unique process id.
 */
package com.valdador.cuf.sql.query;

import static org.junit.Assert.assertEquals;

import com.valdador.pwfl.ContextTest;
import com.valdador.pwfl.util.extension.P0076.proces.pocztap.scripts.CommentTableScriptTools;

import java.util.Map;

import javax.sql.DataSource;

import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;

public class QueryExecutorTest extends ContextTest {

    @Autowired
    private DataSource dataSource;

    @Test
    public void theExtensionsParameterisedInsertIsRunWithItsValues() {
        JdbcTemplate jdbc = new JdbcTemplate(dataSource);
        jdbc.execute("create table if not exists test_komentarze (processid text, activityid text, creator text, action integer,"
                + " recipient text, date text, comments text)");
        // The process id is unique per run, so queryForMap finds exactly one row even after
        // earlier runs.
        String processId = "QE-" + System.nanoTime();

        CommentTableScriptTools.insertComment("test_komentarze", processId, "a1", "admin", 8, "jan", "Komentarz ' z apostrofem");

        Map<String, Object> row = jdbc.queryForMap("select * from test_komentarze where processid = ?", processId);
        assertEquals("a1", row.get("activityid"));
        // The action column is an integer, so it comes back as the Integer 8.
        assertEquals(8, row.get("action"));
        assertEquals("Komentarz ' z apostrofem", row.get("comments"));
    }
}
