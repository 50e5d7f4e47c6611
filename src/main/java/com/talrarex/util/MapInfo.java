/*
 * Immutable row linking a user name to a package, a process definition and a participant; the
 * constructor takes them in that order.
 */
package com.talrarex.util;

import lombok.AllArgsConstructor;
import lombok.Getter;

/** A participant of a process definition mapped to a user, as a row of the participant mappings. */
@Getter
@AllArgsConstructor
public class MapInfo {

    private final String m_sUserName;

    private final String m_sPkgId;

    private final String m_sProcDefId;

    private final String m_sParticipantId;
}
