/*
 * Loads the indexes of one document class through a new DBManagement on each call; the request
 * argument is unused and the class id is passed on unchanged.
 */
package com.talrarex.struts.action;

import com.talrarex.database.DBManagement;
import com.talrarex.database.IndexTable;

import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.Action;

/** The indexes of a document class. */
public class IndeciesAction extends Action {

    public ArrayList<IndexTable> GetIndecies(HttpServletRequest request, String docclassId) {
        return new DBManagement().GetAllIndecies(docclassId);
    }
}
