/*
 * An immutable holder of a share's id, set only through the all-arguments constructor.
 */
package com.talrarex.database;

import lombok.AllArgsConstructor;
import lombok.Getter;

/** A share of a user's calendar with another user. */
@Getter
@AllArgsConstructor
public class CalendarShareTable {

    private final Long id;
}
