/*
 * Maps each activity state to the oid of its row in the engine's state table and back, and tells
 * which states count as open.
 */
package com.valdador.pwfl.workflow.activity;

/** The states of an activity, with their rows in the engine's activitystates table. */
public enum ActivityState {

    RUNNING(1000001L), NOT_STARTED(1000003L), SUSPENDED(1000005L), COMPLETED(1000007L), TERMINATED(1000009L), ABORTED(1000011L);

    private final long oid;

    ActivityState(long oid) {
        this.oid = oid;
    }

    public long getOid() {
        return oid;
    }

    /**
     * Reverse lookup by oid, separate from the enum's own valueOf(String); an unknown oid throws
     * IllegalArgumentException.
     */
    public static ActivityState valueOf(long oid) {
        for (ActivityState state : values()) {
            if (state.oid == oid) {
                return state;
            }
        }
        throw new IllegalArgumentException("Nieznany stan zadania: " + oid);
    }

    /**
     * The same three states that findOpenedActivities queries for; null gives false.
     */
    public static boolean isOpen(ActivityState state) {
        return state == RUNNING || state == NOT_STARTED || state == SUSPENDED;
    }
}
