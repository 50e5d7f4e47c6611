/*
 * Lombok bean holding only the plugin key, with its getter and setter.
 */
package com.talrarex.database.plugin;

import lombok.Getter;
import lombok.Setter;

/** An installed plugin as a row of the plugins screen; its id is the plugin key. */
@Getter
@Setter
public class PluginConfiguration {

    private String id;
}
