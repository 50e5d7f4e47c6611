/*
 * Contract for user lookup, password hashing and changes, and switching users active or inactive.
 */
package com.valdador.pwfl.administration.user;

public interface UserService {

    User getUser(String userName);

    /** The user with the named association paths loaded, e.g. "groups", "positions.organizationalUnit". */
    User getUser(String userName, String... fetch);

    /**
     * Returns the digest text that changeUserPassword stores and compares against the history.
     */
    String hashPassword(String password);

    /** Sets the password; it must meet the user's password policy and not be one of the passwords it keeps from reuse. */
    void changeUserPassword(String userName, String newPassword);

    void activateUser(String userName);

    /** Moves the user's tasks and substitutions as the deactivation says, keeps the redirections and deactivates the user. */
    void deactivateUser(Deactivation deactivation);
}
