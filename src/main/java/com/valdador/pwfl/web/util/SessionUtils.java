/*
 * Reads the logged-in user's name from the current HTTP session.
 */
package com.valdador.pwfl.web.util;

import javax.servlet.http.HttpSession;

import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

public class SessionUtils {

    /** The user logged in on the current request's session, null when none. */
    public static String getLoggedUserName() {
        // getSession(false) never creates a session. Outside a request thread,
        // currentRequestAttributes throws IllegalStateException.
        HttpSession session = ((ServletRequestAttributes) RequestContextHolder.currentRequestAttributes()).getRequest().getSession(false);
        return session == null ? null : (String) session.getAttribute("username");
    }
}
