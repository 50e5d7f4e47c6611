/*
 * Immutable rights row built by Lombok's constructor; the group flag is kept as a string, not as a
 * boolean.
 */
package com.talrarex.util;

import lombok.AllArgsConstructor;
import lombok.Getter;

/** A user's or group's rights on a document class; isGroupVar is "true" for a group. */
@Getter
@AllArgsConstructor
public class DocClassProtection {

    private final String userName;

    private final String isGroupVar;

    private final String docclassId;
}
