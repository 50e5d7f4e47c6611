/*
 * Base of the password checks: subclasses get the principal and the session from the constructor
 * and decide in authenticate, returning false rather than throwing when the check fails.
 */
package com.talrarex.security.authentication;

import com.talrarex.security.WorkflowPrincipal;

import javax.servlet.http.HttpSession;

/** Checks a principal's password for the session's user. */
public abstract class Authenticator {

    protected final WorkflowPrincipal principal;

    protected final HttpSession session;

    protected Authenticator(WorkflowPrincipal principal, HttpSession session) {
        this.principal = principal;
        this.session = session;
    }

    public abstract boolean authenticate();
}
