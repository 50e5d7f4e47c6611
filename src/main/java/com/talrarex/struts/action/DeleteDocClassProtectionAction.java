package com.talrarex.struts.action;

import org.apache.struts.action.Action;

/** Revokes a user's or group's rights on a document class. */
public class DeleteDocClassProtectionAction extends Action {
}
