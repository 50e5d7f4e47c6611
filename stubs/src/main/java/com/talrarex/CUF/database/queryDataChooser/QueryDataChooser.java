// Stand-in for the component library's stored query (com.talrarex.CUF): a row of pm_querydatachooser.
package com.talrarex.CUF.database.queryDataChooser;

import lombok.Getter;
import lombok.Setter;

/**
 * A stored query: query and countQuery with "?" placeholders, parameters one "name[:type]" per placeholder
 * (comma separated), and for an external database (externalDB "TRUE") the configuration name and the class
 * whose GetExternalDBConnection opens it.
 */
@Getter
@Setter
public class QueryDataChooser {

    private String name;

    private String query;

    private String countQuery;

    private String parameters;

    private String externalDB;

    private String externalDBConfName;

    private String fullClassName;
}
