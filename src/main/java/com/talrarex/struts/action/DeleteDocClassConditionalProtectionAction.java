package com.talrarex.struts.action;

import org.apache.struts.action.Action;

/** Removes a conditional right (by index value) on a document class. */
public class DeleteDocClassConditionalProtectionAction extends Action {
}
