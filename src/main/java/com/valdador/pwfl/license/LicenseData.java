/*
 * Read-only view of the licence limits, all held as strings.
 */
package com.valdador.pwfl.license;

import lombok.Getter;

/**
 * Limits of the installed licence. With no licence installed every value is null and the program
 * is blocked.
 */
@Getter
public class LicenseData {

    private String maxUsers;

    private String expiredDateWithoutTime;

    private String maxActiveSessions;

    private String maxDefProcesses;

    private String processesIdAsString;

    /**
     * Only maxUsers decides: a null maxUsers blocks everything, whatever the other fields hold.
     */
    public boolean isAllBlocked() {
        return maxUsers == null;
    }
}
