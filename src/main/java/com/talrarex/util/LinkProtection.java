/*
 * Immutable row pairing a user or group name with a link id; isGroupVar is a string, not a
 * boolean.
 */
package com.talrarex.util;

import lombok.AllArgsConstructor;
import lombok.Getter;

/** A user's or group's rights on a link; isGroupVar is "true" for a group. */
@Getter
@AllArgsConstructor
public class LinkProtection {

    private final String userName;

    private final String isGroupVar;

    private final Long linkId;
}
