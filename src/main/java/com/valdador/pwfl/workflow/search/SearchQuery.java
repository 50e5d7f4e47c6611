/*
 * Holds a user name and an array of advanced-search variable forms, and runs an advanced process
 * search through DBManagement to return the first count results. The protected helpers let
 * subclasses change or inspect the criteria before querying. Each helper acts only on the first
 * non-null form whose name matches. The constructor stores the caller's array itself, so helper
 * changes are visible to the caller and through getSearchVariables.
 */
package com.valdador.pwfl.workflow.search;

import com.talrarex.database.DBManagement;
import com.talrarex.database.UserSearchViewTable;
import com.talrarex.struts.form.AdvanceVariableForm;
import com.talrarex.util.AdvanceSearchResult;

import java.util.List;
import java.util.Vector;

import org.apache.commons.lang.StringUtils;

public class SearchQuery {

    protected final AdvanceVariableForm[] searchVariables;
    protected String user;

    public SearchQuery(String user, AdvanceVariableForm[] searchVariables) {
        this.user = user;
        this.searchVariables = searchVariables;
    }

    public List<AdvanceSearchResult> queryFirst(int count) {
        DBManagement dbManagement = new DBManagement();
        List<AdvanceSearchResult> alResult = dbManagement.AdavanceProcessSearch(searchVariables, user, count, 0, 0,
                null, new Vector(), true, false, null, false, false, false, null);
        return alResult;
    }

    /**
     * With a non-blank viewId, process rights are checked only when the saved view belongs to this
     * user, compared case-insensitively. A blank viewId keeps the check on, as in the overload
     * above.
     */
    public List<AdvanceSearchResult> queryFirst(int count, String viewId) {
        DBManagement dbManagement = new DBManagement();
        boolean checkProcessesRight = true;
        if (StringUtils.isNotBlank(viewId)) {
            UserSearchViewTable view = dbManagement.getUserSearchView(viewId);
            checkProcessesRight = user.equalsIgnoreCase(view.getUserName());
        }
        List<AdvanceSearchResult> alResult = dbManagement.AdavanceProcessSearch(searchVariables, user, count, 0, 0,
                null, new Vector(), checkProcessesRight, false, null, false, false, false);
        return alResult;
    }

    protected void selectVariable(String name) {
        for (AdvanceVariableForm variable : searchVariables) {
            if (variable != null && name.equals(variable.getName())) {
                // Marks the variable as an active criterion by setting it to "on". Later forms
                // with the same name are left untouched.
                variable.setActive("on");
                return;
            }
        }
    }

    protected void setCondition(String name, String value) {
        for (AdvanceVariableForm variable : searchVariables) {
            if (variable != null && name.equals(variable.getName())) {
                variable.setValue(value);
                return;
            }
        }
    }

    protected boolean hasCondition(String name, String value) {
        for (AdvanceVariableForm variable : searchVariables) {
            if (variable != null && name.equals(variable.getName())) {
                // A null value is compared as "". For example, hasCondition(name, "") is true for
                // an unset variable, while hasCondition(name, null) is false. An unknown name
                // returns false.
                String variableValue = variable.getValue() == null ? "" : variable.getValue();
                return variableValue.equals(value);
            }
        }
        return false;
    }

    public AdvanceVariableForm[] getSearchVariables() {
        return searchVariables;
    }

}
