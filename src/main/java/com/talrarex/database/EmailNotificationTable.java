/*
 * An immutable row of a notification's id, process definition name and task name, all fixed when
 * it is built.
 */
package com.talrarex.database;

import lombok.AllArgsConstructor;
import lombok.Getter;

/** A mail notification of a process definition or one of its tasks. */
@Getter
@AllArgsConstructor
public class EmailNotificationTable {

    private final Long id;

    private final String sProcessTypeName;

    private final String sTaskName;
}
