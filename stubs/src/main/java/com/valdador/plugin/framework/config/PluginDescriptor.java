// Stand-in for the maker's plugin framework: a plugin's descriptor (plugin.properties at the root of its jar).
package com.valdador.plugin.framework.config;

import java.util.List;

public class PluginDescriptor {

    private final String key;
    private final String name;
    private final String version;
    private final List<String> dependencies;
    private final List<String> modules;

    PluginDescriptor(String key, String name, String version, List<String> dependencies, List<String> modules) {
        this.key = key;
        this.name = name;
        this.version = version;
        this.dependencies = dependencies;
        this.modules = modules;
    }

    public String getKey() {
        return key;
    }

    public String getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }

    /** Keys of the plugins that must be started before this one. */
    public List<String> getDependencies() {
        return dependencies;
    }

    /** Class names of the modules that the plugin provides while it is started. */
    public List<String> getModules() {
        return modules;
    }
}
