/*
 * Immutable row of a user or group name, the group flag as a string, the right's module name and
 * its displayed name.
 */
package com.talrarex.util;

import lombok.AllArgsConstructor;
import lombok.Getter;

/** A system right (moduleName) held by a user or group, with the right's name shown. */
@Getter
@AllArgsConstructor
public class SystemProtection {

    private final String userName;

    private final String isGroupVar;

    private final String moduleName;

    private final String moduleViewName;
}
