package com.talrarex.struts.action.plugins;

import org.apache.struts.action.Action;

/** Revokes a user's or group's right to a plugin. */
public class DeletePluginRightAction extends Action {
}
