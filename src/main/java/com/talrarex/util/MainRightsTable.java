/*
 * Immutable row of seven strings; the generated constructor takes them in declaration order,
 * module name first and description last, so swapped arguments still compile.
 */
package com.talrarex.util;

import lombok.AllArgsConstructor;
import lombok.Getter;

/** A system right that can be granted, as a row of the rights tree: its level and its name as shown. */
@Getter
@AllArgsConstructor
public class MainRightsTable {

    private final String m_sModuleName;

    private final String m_sLevel;

    private final String m_sSubModuleName;

    private final String m_sViewName;

    private final String m_sElementId;

    private final String m_sElementName;

    private final String m_sDescription;
}
