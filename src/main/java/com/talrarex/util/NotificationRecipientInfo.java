/*
 * Immutable pair of a notification definition id and the id of one of its recipients.
 */
package com.talrarex.util;

import lombok.AllArgsConstructor;
import lombok.Getter;

/** A recipient of a notification definition. */
@Getter
@AllArgsConstructor
public class NotificationRecipientInfo {

    private final String m_sNotificationDefId;

    private final String m_sNotificationRecipientId;
}
