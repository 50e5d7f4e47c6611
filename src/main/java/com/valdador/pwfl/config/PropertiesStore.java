/*
 * Gives access to single keys of the settings file. Every call reloads the file, and set rewrites
 * the whole file with one key changed.
 */
package com.valdador.pwfl.config;

import java.util.Properties;

import org.springframework.stereotype.Component;

/** Values the program keeps between starts, in the settings file of the home folder. */
@Component
public class PropertiesStore {

    public boolean contains(String key) {
        return Config.load().containsKey(key);
    }

    public String get(String key) {
        return Config.load().getProperty(key);
    }

    public synchronized void set(String key, String value) {
        Properties settings = Config.load();
        // Properties rejects a null key or value, so neither may be passed to set.
        settings.setProperty(key, value);
        Config.store(settings);
    }
}
