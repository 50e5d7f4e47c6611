/*
 * Immutable request to deactivate a user, named by login, carrying the user who takes over its
 * substitutions and a list of per-activity task transfers that UserServiceImpl.deactivateUser
 * walks in order.
 */
package com.valdador.pwfl.administration.user;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;

/** What becomes of a deactivated user's work: the user taking over its substitutions, and where its tasks go. */
@Getter
@AllArgsConstructor
public class Deactivation {

    private final String userName;

    private final String delegationUser;

    private final List<ActivityTransfer> transfers;

    /** The open and future tasks of an activity definition go to these users, or to the members of these groups. */
    @Getter
    @AllArgsConstructor
    public static class ActivityTransfer {

        private final String processDefId;

        private final String activityDefId;

        /**
         * True makes deactivateUser look the names up as group names, false as user logins.
         */
        private final boolean group;

        private final List<String> names;
    }
}
