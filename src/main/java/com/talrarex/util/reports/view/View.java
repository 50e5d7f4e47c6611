/*
 * Holds a user's query and its column labels as made by ViewFactory; save stores them as a named
 * search view, and populate fills report variables from the columns.
 */
package com.talrarex.util.reports.view;

import com.talrarex.database.DBManagement;
import com.talrarex.database.UserSearchViewTable;
import com.talrarex.struts.form.ReportVariableForm;

import java.util.List;

/** A user's search view defined by an SQL query; its columns are the query's columns. */
public class View {

    private final String userName;

    private final String sqlQuery;

    private final List<String> columns;

    /**
     * Package-private, so views come only from ViewFactory in this package.
     */
    View(String userName, String sqlQuery, List<String> columns) {
        this.userName = userName;
        this.sqlQuery = sqlQuery;
        this.columns = columns;
    }

    /** Saves the view as the user's view of that name; returns its id. */
    public long save(String name) {
        UserSearchViewTable view = new UserSearchViewTable();
        view.setViewName(name);
        view.setUserName(userName);
        view.setSqlQuery(sqlQuery);
        return new DBManagement().addUserSearchView(view);
    }

    /** Sets the first variables to the query's columns, in their order and shown. */
    public void populate(ReportVariableForm[] variables) {
        // Stops at the shorter of the two; for example, 3 columns and 5 variables set the first 3
        // with positions "0" to "2" and leave the rest unchanged.
        for (int i = 0; i < columns.size() && i < variables.length; i++) {
            variables[i].setName(columns.get(i));
            variables[i].setViewname(columns.get(i));
            variables[i].setPosition(String.valueOf(i));
            variables[i].setActive("on");
        }
    }
}
