/*
 * Immutable row of one user's or group's view, create, delete and statistics flags on a process
 * definition; isGroupVar is a string, and global marks rights that come from the grant on all
 * definitions.
 */
package com.talrarex.util;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * A user's or group's rights on a process definition; global when they come only from rights on all process
 * definitions, which are changed in the system rights.
 */
@Getter
@AllArgsConstructor
public class ProcessProtection {

    private final String userName;

    private final String isGroupVar;

    private final String procTypeId;

    private final boolean viewProcess;

    private final boolean createProcess;

    private final boolean deleteProcess;

    private final boolean statsProcess;

    private final boolean global;
}
