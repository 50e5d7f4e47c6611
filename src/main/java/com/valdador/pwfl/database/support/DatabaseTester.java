/*
 * Opens a short-lived JDBC connection with the given URL and credentials and reports whether it
 * answers within five seconds. A connection failure is logged as a warning and reported as false,
 * never thrown.
 */
package com.valdador.pwfl.database.support;

import com.valdador.pwfl.config.DatabaseConfig;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import org.apache.log4j.Logger;

public class DatabaseTester {

    private static final Logger log = Logger.getLogger(DatabaseTester.class);

    public static boolean testDatabaseConnection(DatabaseConfig.Connection connection) {
        try (Connection c = DriverManager.getConnection(connection.getUrl(), connection.getUsername(), connection.getPassword())) {
            return c.isValid(5);
        } catch (SQLException e) {
            log.warn("Nie można połączyć się z bazą danych: " + e.getMessage());
            return false;
        }
    }
}
