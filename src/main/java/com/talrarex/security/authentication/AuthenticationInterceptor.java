/*
 * Holds only the LoginType enum, which SharkAuthenticator's constructor takes.
 */
package com.talrarex.security.authentication;

public class AuthenticationInterceptor {

    /** Where a user's password is kept. */
    public enum LoginType {
        /** The program's own users table. */
        PLUSWORKFLOW
    }
}
