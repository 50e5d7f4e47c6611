/*
 * Reads a boolean setting from the Shark engine's properties.
 */
package com.valdador.pwfl.util;

import org.enhydra.shark.Shark;

/** Settings of the workflow engine's properties. */
public class SharkUtils {

    public static boolean getSharkBooleanParam(String name, boolean defaultValue) {
        // A missing property gives defaultValue; any value other than "true" (case ignored) gives
        // false, e.g. "yes" is false.
        return Boolean.parseBoolean(Shark.getInstance().getProperties().getProperty(name, String.valueOf(defaultValue)));
    }
}
