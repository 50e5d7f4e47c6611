/*
 * Lets a plugin module declare one URL that opens without a login.
 */
package com.valdador.pwfl.plugin.modules;

/** A plugin's URL that is reachable without a login. */
public interface UnauthorizedUrl {

    String getUnauthorizedUrl();
}
