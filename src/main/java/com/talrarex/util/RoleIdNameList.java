/*
 * Immutable pair of a role's numeric id and its name.
 */
package com.talrarex.util;

import lombok.AllArgsConstructor;
import lombok.Getter;

/** A role as a row of a position's roles. */
@Getter
@AllArgsConstructor
public class RoleIdNameList {

    private final Long id;

    private final String name;
}
