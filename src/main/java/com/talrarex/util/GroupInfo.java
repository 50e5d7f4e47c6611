/*
 * Immutable row of a group name and its special value, both set once by the generated constructor.
 */
package com.talrarex.util;

import lombok.AllArgsConstructor;
import lombok.Getter;

/** A group as a row of the groups lists; the special value is the user the list is shown for. */
@Getter
@AllArgsConstructor
public class GroupInfo {

    private final String m_sGroupName;

    private final String m_sSpecialValue;
}
