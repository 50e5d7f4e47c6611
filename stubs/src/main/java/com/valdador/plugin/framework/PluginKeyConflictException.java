// Stand-in for the maker's plugin framework: a plugin jar whose key clashes with an installed plugin's key.
package com.valdador.plugin.framework;

public class PluginKeyConflictException extends RuntimeException {

    private final String key;
    private final String conflictKey;

    public PluginKeyConflictException(String key, String conflictKey) {
        super("Plugin key " + key + " conflicts with key " + conflictKey);
        this.key = key;
        this.conflictKey = conflictKey;
    }

    public String getKey() {
        return key;
    }

    public String getConflictKey() {
        return conflictKey;
    }
}
