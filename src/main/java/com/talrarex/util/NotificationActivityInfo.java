/*
 * Immutable pair of a notification definition id and the activity definition id it watches, set
 * once at construction.
 */
package com.talrarex.util;

import lombok.AllArgsConstructor;
import lombok.Getter;

/** An activity definition that a notification definition watches. */
@Getter
@AllArgsConstructor
public class NotificationActivityInfo {

    private final String m_sNotificationDefId;

    private final String m_sNotificationProcActDefId;
}
