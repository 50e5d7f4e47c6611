/*
 * Finds the home folder and reads or rewrites its settings.properties file as a whole. Nothing is
 * cached, so every load reads the latest saved values from disk. load and store both synchronize
 * on the class, so within this JVM a load never sees a file that another store call has only half
 * written.
 */
package com.valdador.pwfl.config;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.util.Properties;

import org.springframework.stereotype.Component;

/**
 * The program's settings: one properties file in the home folder, named by the system property
 * "pwfl.home" or the environment variable PWFL_HOME (default "pwfl-home" in the working directory).
 */
@Component
public class Config {

    private static final String SETTINGS_FILE = "settings.properties";

    public static File getHomeDirectory() {
        // The system property takes precedence over PWFL_HOME.
        String home = System.getProperty("pwfl.home", System.getenv("PWFL_HOME"));
        File directory = new File(home != null ? home : "pwfl-home");
        // Created on demand on every call, so load and store also work before the folder exists.
        directory.mkdirs();
        return directory;
    }

    static synchronized Properties load() {
        Properties settings = new Properties();
        File file = new File(getHomeDirectory(), SETTINGS_FILE);
        // A missing file is not an error: it yields empty settings, so every key reads as absent.
        if (file.exists()) {
            try (InputStream in = new FileInputStream(file)) {
                settings.load(in);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return settings;
    }

    static synchronized void store(Properties settings) {
        // The whole file is rewritten from the given Properties, so any key missing from them is
        // dropped from the file.
        try (OutputStream out = new FileOutputStream(new File(getHomeDirectory(), SETTINGS_FILE))) {
            settings.store(out, null);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public DatabaseProperties getDatabaseProperties() {
        return new DatabaseProperties();
    }
}
