package com.talrarex.struts.action.plugins;

import org.apache.struts.action.Action;

/** Removes a plugin from the plugins screen. */
public class UninstallPluginAction extends Action {
}
