// Stand-in for the maker's plugin framework: a file that is not a plugin jar with a valid descriptor.
package com.valdador.plugin.framework.config;

public class InvalidPluginException extends Exception {

    public InvalidPluginException(String message) {
        super(message);
    }

    public InvalidPluginException(String message, Throwable cause) {
        super(message, cause);
    }
}
