/*
 * Reads and replaces the redirection rules of one source user, which ActivityOpener consults
 * whenever it opens an activity.
 */
package com.valdador.pwfl.workflow.activity;

import java.util.List;

public interface ActivityRedirectionService {

    /** The redirections of the user's activities, with their target users and groups. */
    List<ActivityRedirection> getRedirections(String userName);

    /** Replaces the user's redirections by these. */
    void updateActivityRedirections(List<ActivityRedirection> redirections, String userName);
}
