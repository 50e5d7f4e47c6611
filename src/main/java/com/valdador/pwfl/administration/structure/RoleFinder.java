/*
 * Finds the role that a process activity's performer maps to.
 */
package com.valdador.pwfl.administration.structure;

public interface RoleFinder {

    /** The role of the participant that performs the activity, or null when it has none. */
    Role findByActivity(String packageId, String processDefId, String activityDefId);
}
