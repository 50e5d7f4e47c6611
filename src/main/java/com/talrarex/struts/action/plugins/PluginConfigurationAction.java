/*
 * Holds the row type of the plugin configuration screen; Lombok generates getters and setters for
 * the plugin id, the holder's name in resource and the group flag.
 */
package com.talrarex.struts.action.plugins;

import lombok.Getter;
import lombok.Setter;

import org.apache.struts.action.Action;

/** The configuration screen of a plugin: the users and groups granted a right to it. */
public class PluginConfigurationAction extends Action {

    /** A right to the plugin, held by a user or a group (the resource). */
    @Getter
    @Setter
    public static class PluginRight {

        private String pluginId;

        private String resource;

        /**
         * True when resource names a group rather than a user.
         */
        private boolean group;
    }
}
