/*
 * A snapshot of a plugin's key, name, version and started state, copied from the Plugin by
 * convertFrom. Later changes to the plugin do not show in it.
 */
package com.valdador.pwfl.web.support.plugin;

import com.valdador.plugin.framework.Plugin;

import lombok.AllArgsConstructor;
import lombok.Getter;

/** A plugin as the plugins API shows it. */
@Getter
@AllArgsConstructor
public class PluginInformation {

    private String key;

    private String name;

    private String version;

    private boolean started;

    public static PluginInformation convertFrom(Plugin plugin) {
        return new PluginInformation(plugin.getKey(), plugin.getName(), plugin.getVersion(), plugin.isStarted());
    }
}
