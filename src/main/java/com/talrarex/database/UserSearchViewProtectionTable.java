/*
 * An immutable holder of a share's id and the id of the search view it shares.
 */
package com.talrarex.database;

import lombok.AllArgsConstructor;
import lombok.Getter;

/** A share of a user's search view (pm_usersearchview_protections) with a user or group. */
@Getter
@AllArgsConstructor
public class UserSearchViewProtectionTable {

    private final Long id;

    private final Long viewId;
}
