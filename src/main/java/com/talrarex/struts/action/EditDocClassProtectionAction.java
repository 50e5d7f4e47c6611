package com.talrarex.struts.action;

import org.apache.struts.action.Action;

/** Changes a user's or group's rights on a document class. */
public class EditDocClassProtectionAction extends Action {
}
