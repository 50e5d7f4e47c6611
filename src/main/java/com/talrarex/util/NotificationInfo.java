/*
 * Immutable one-field row carrying only the notification definition id.
 */
package com.talrarex.util;

import lombok.AllArgsConstructor;
import lombok.Getter;

/** A notification definition as a row of the notifications list. */
@Getter
@AllArgsConstructor
public class NotificationInfo {

    private final String m_sNotificationDefId;
}
