/*
 * Immutable row built through Lombok's all-arguments constructor in field order; the getters
 * follow the field names as written, and m_sOwner, though package-private, also gets one.
 */
package com.talrarex.util;

import com.talrarex.database.files.ExtendedDocumentData;

import lombok.AllArgsConstructor;
import lombok.Getter;

/** A document attached to a process, as a row of a task's documents; the owner added it. */
@Getter
@AllArgsConstructor
public class ActivityVariable {

    private final String m_sVariableName;

    private final long iID;

    private final String sProcessId;

    private final String sActivityId;

    private final String sPerformer;

    final String m_sOwner;

    private final ExtendedDocumentData extendedDocumentData;
}
