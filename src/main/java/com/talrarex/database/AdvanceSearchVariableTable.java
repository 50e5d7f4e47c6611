/*
 * A mutable bean that DBManagement.getUserSearchViewVariables fills from each row, keeping every
 * column, flags included, as text.
 */
package com.talrarex.database;

import lombok.Getter;
import lombok.Setter;

/** A variable of a saved search view (pm_usersearchview_variables): its condition and how it is shown. */
@Getter
@Setter
public class AdvanceSearchVariableTable {

    private String name;

    private String value;

    private String value2;

    private String sortType;

    private String position;

    private String active;

    private String uppercase;
}
