/*
 * Calls SaveCase.execute with named number, description and table parameters and checks the
 * resulting rows of pm_st_sprawy. Saving one number twice keeps one row with the later
 * description, and a blank number adds no row. Counting rows before and after gives the expected
 * growth of exactly one.
 */
package com.valdador.pwfl.util.extension.P0076.cases;

import static org.junit.Assert.assertEquals;

import com.valdador.pwfl.ContextTest;

import javax.sql.DataSource;

import org.enhydra.shark.api.internal.toolagent.AppParameter;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;

public class SaveCaseTest extends ContextTest {

    @Autowired
    private DataSource dataSource;

    /**
     * Wraps the three arguments as named AppParameters, always against the pm_st_sprawy table.
     */
    private static void save(String number, String description) {
        SaveCase.execute(new AppParameter("number", number), new AppParameter("description", description),
                new AppParameter("table", "pm_st_sprawy"));
    }

    @Test
    public void aCaseIsRegisteredOnceAndItsDescriptionKeptCurrentWhileABlankNumberIsNotRegistered() {
        JdbcTemplate jdbc = new JdbcTemplate(dataSource);
        String number = "SP/" + System.nanoTime();
        long before = jdbc.queryForObject("select count(*) from pm_st_sprawy", Long.class);

        save(number, "Reklamacja");
        save(number, "Reklamacja dostawy");
        save("", "Bez numeru");

        assertEquals("Reklamacja dostawy", jdbc.queryForObject("select opis from pm_st_sprawy where nr_sprawy = ?", String.class, number));
        // One new row: the repeated number does not add a second, and the blank number adds none.
        assertEquals(before + 1, (long) jdbc.queryForObject("select count(*) from pm_st_sprawy", Long.class));
    }
}
