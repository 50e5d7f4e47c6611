// Stand-in for the maker's plugin framework: a plugin whose required plugins are not started, or are still required.
package com.valdador.plugin.framework;

public class PluginUnresolvedDependenciesException extends RuntimeException {

    public PluginUnresolvedDependenciesException(String message) {
        super(message);
    }
}
