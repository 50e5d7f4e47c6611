/*
 * Role lookups: by workflow participant, and by whether a user holds a role through one of their
 * positions.
 */
package com.valdador.pwfl.administration.structure;

public interface RoleService {

    /** The role of the participant in the package's process, or null when there is none. */
    Role getRole(String packageId, String processDefId, String participantId);

    /** Whether one of the user's positions holds the role of this id. */
    boolean doesUserHasRole(String userName, Long roleId);
}
