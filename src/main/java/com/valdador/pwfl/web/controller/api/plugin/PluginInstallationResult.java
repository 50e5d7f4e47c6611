/*
 * JSON result of a plugin upload that carries the installed plugin's information plus a flag
 * telling whether the key was already installed.
 */
package com.valdador.pwfl.web.controller.api.plugin;

import com.valdador.pwfl.web.support.ajax.EntityRestResult;
import com.valdador.pwfl.web.support.plugin.PluginInformation;

public class PluginInstallationResult extends EntityRestResult<PluginInformation> {

    /**
     * Boxed value that stays null until setAlreadyInstalled is called.
     */
    private Boolean alreadyInstalled;

    public PluginInstallationResult(boolean success) {
        super(success);
    }

    public Boolean getAlreadyInstalled() {
        return alreadyInstalled;
    }

    public void setAlreadyInstalled(Boolean alreadyInstalled) {
        this.alreadyInstalled = alreadyInstalled;
    }
}
