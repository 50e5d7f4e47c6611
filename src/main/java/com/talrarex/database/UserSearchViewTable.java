/*
 * A mutable bean that DBManagement.getUserSearchView fills and addUserSearchView saves, ignoring
 * the id. The display flags are kept as text.
 */
package com.talrarex.database;

import lombok.Getter;
import lombok.Setter;

/** A user's saved process search (pm_usersearchviews); a view saved from SQL holds its query. */
@Getter
@Setter
public class UserSearchViewTable {

    private Long id;

    private String viewName;

    private String viewDescr;

    private String userName;

    private String showFormOnResult;

    private String showSearchResultOnResult;

    private String sqlQuery;
}
