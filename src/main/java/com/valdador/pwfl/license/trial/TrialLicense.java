/*
 * Wraps the end date of a trial.
 */
package com.valdador.pwfl.license.trial;

import java.util.Date;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class TrialLicense {

    /** The end of the trial; null when no trial licence is installed. */
    private final Date expireDate;

    /**
     * Valid only while the end date lies strictly after the current time; a null date is never
     * valid.
     */
    public boolean isValid() {
        return expireDate != null && expireDate.after(new Date());
    }
}
