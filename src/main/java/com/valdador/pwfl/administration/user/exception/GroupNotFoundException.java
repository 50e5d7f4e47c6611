/*
 * Checked exception thrown by findByGroup when no group has the name.
 */
package com.valdador.pwfl.administration.user.exception;

public class GroupNotFoundException extends Exception {

    public GroupNotFoundException(String groupName) {
        super("Group not found: " + groupName);
    }
}
