/*
 * Checks that ExternalDBIntegration.GetExternalDBConnection opens a connection from the
 * pm_externaldbconf row found by name, and returns null when no row has that name.
 */
package com.valdador.pwfl.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.talrarex.listener.PlusWorkflowListener;
import com.valdador.pwfl.ContextTest;

import java.sql.Connection;
import java.sql.ResultSet;

import javax.sql.DataSource;

import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;

public class ExternalDBIntegrationTest extends ContextTest {

    @Autowired
    private DataSource dataSource;

    @Test
    public void opensTheConnectionConfiguredUnderTheNameOrGivesNull() throws Exception {
        String name = "K3-" + System.nanoTime();
        // The configuration points at the embedded database, so the connection can be checked with
        // a plain query.
        new JdbcTemplate(dataSource).update("insert into pm_externaldbconf (name, driver, url, login, password)"
                + " values (?, 'org.postgresql.Driver', ?, 'postgres', '')", name,
                PlusWorkflowListener.embeddedDatabase.get().getJdbcUrl("postgres", "postgres"));

        try (Connection connection = new ExternalDBIntegration().GetExternalDBConnection(name);
                ResultSet rs = connection.createStatement().executeQuery("select current_database()")) {
            rs.next();
            // current_database() confirms the connection reached the database named in the URL.
            assertEquals("postgres", rs.getString(1));
        }
        assertNull(new ExternalDBIntegration().GetExternalDBConnection(name + "-missing"));
    }
}
