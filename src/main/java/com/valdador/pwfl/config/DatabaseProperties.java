/*
 * Reads and rewrites the database entries of the settings file as a DatabaseConfig. updateConfig
 * applies a function to the current value and saves the connection it returns, leaving every other
 * setting of the file unchanged.
 */
package com.valdador.pwfl.config;

import java.util.Properties;
import java.util.function.UnaryOperator;

public class DatabaseProperties {

    private static final String URL = "database.url";
    private static final String USERNAME = "database.username";
    private static final String PASSWORD = "database.password";

    public DatabaseConfig getConfig() {
        Properties settings = Config.load();
        String url = settings.getProperty(URL);
        if (url == null) {
            // No URL means the embedded database, even if username or password entries remain in
            // the file.
            return new DatabaseConfig(null);
        }
        return new DatabaseConfig(new DatabaseConfig.Connection(url, settings.getProperty(USERNAME), settings.getProperty(PASSWORD)));
    }

    public synchronized void updateConfig(UnaryOperator<DatabaseConfig> update) {
        DatabaseConfig.Connection connection = update.apply(getConfig()).getConnection();
        Properties settings = Config.load();
        if (connection == null) {
            // Clearing the connection removes all three keys, so the next getConfig returns the
            // embedded setting.
            settings.remove(URL);
            settings.remove(USERNAME);
            settings.remove(PASSWORD);
        } else {
            settings.setProperty(URL, connection.getUrl());
            // Properties rejects null values, so a missing username or password is saved as empty
            // text.
            settings.setProperty(USERNAME, connection.getUsername() == null ? "" : connection.getUsername());
            settings.setProperty(PASSWORD, connection.getPassword() == null ? "" : connection.getPassword());
        }
        Config.store(settings);
    }
}
