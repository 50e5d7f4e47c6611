/*
 * Immutable list row with process and activity keys, text fields and a file id, plus a static
 * formatter for durations.
 */
package com.talrarex.util;

import lombok.AllArgsConstructor;
import lombok.Getter;

/** A process or one of its activities as a row of the process lists, with the file of a document variable. */
@Getter
@AllArgsConstructor
public class SearchProcessVariable {

    private final String processKey;

    private final String activityKey;

    private final boolean bCanUserExecute;

    private final String processName;

    private final String processDescription;

    private final String processInitiator;

    private final String processStartTime;

    private final String processFinishTime;

    private final long fileId;

    /** A duration in milliseconds as "hh:mm:ss", with "Nd " before it from one day on. */
    public static String convertTimeToString(long time) {
        long seconds = time / 1000;
        long days = seconds / 86400;
        String clock = String.format("%02d:%02d:%02d", seconds % 86400 / 3600, seconds % 3600 / 60, seconds % 60);
        // Milliseconds are dropped by integer division; for example, 90061000 ms is 90061 s, 1
        // whole day with 3661 s left, giving "1d 01:01:01".
        return days > 0 ? days + "d " + clock : clock;
    }
}
