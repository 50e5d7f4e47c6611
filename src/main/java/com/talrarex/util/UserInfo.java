/*
 * Immutable user row whose active flag is a boxed Boolean, so a null passed in stays null and
 * throws when unboxed.
 */
package com.talrarex.util;

import lombok.AllArgsConstructor;
import lombok.Getter;

/** A user as a row of the users lists; the special value is the group or the field the list is shown for. */
@Getter
@AllArgsConstructor
public class UserInfo {

    private final String m_sUserName;

    private final String m_sSpecialValue;

    private final Boolean active;
}
