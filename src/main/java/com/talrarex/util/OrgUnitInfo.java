/*
 * Immutable one-field row carrying only the unit's id as a string.
 */
package com.talrarex.util;

import lombok.AllArgsConstructor;
import lombok.Getter;

/** An organizational unit as a row of the units list. */
@Getter
@AllArgsConstructor
public class OrgUnitInfo {

    private final String m_sOrgUnitId;
}
