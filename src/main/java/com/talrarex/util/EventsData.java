/*
 * Calendar entry whose final fields are set by Lombok's required-arguments constructor in
 * declaration order; calendarUsername is left out of that constructor and is set afterwards
 * through its setter. The id, name and description fields hold text as given, unparsed.
 */
package com.talrarex.util;

import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.Setter;

/** An entry of the calendar: a task (open, closed, past its deadline or of others) or a day's summary of such tasks. */
@Getter
@RequiredArgsConstructor
public class EventsData {

    private final String taskType;

    private final String procDefId;

    private final String actDefName;

    private final String procDefName;

    private final String procIds;

    private final String assgIds;

    private final String procNames;

    private final String procDescrs;

    private final String actNames;

    private final long actStartTime;

    private final String sColor;

    @Setter
    private String calendarUsername;
}
