/*
 * Returns DBManagement.GetActions for the document class id, using a new DBManagement on each
 * call.
 */
package com.talrarex.struts.action;

import com.talrarex.database.ActionTable;
import com.talrarex.database.DBManagement;

import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.Action;

/** The actions (event handlers) of a document class. */
public class ActionsAction extends Action {

    public ArrayList<ActionTable> GetActions(HttpServletRequest request, String docclassId) {
        return new DBManagement().GetActions(docclassId);
    }
}
