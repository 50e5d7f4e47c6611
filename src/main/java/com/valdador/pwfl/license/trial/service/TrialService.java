/*
 * Spring service handing out the trial licence on request.
 */
package com.valdador.pwfl.license.trial.service;

import com.valdador.pwfl.license.trial.TrialLicense;

import org.springframework.stereotype.Service;

/**
 * The trial licence. Trials are issued by the maker's licence server, which this program cannot
 * reach, so no trial licence is installed.
 */
@Service
public class TrialService {

    public TrialLicense readLicense() {
        // A new object on every call, whose null end date makes isValid false.
        return new TrialLicense(null);
    }
}
