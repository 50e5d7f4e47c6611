package com.valdador.pwfl.administration.user;

public interface UserService {

    User getUser(String userName);

    /** The user with the named association paths loaded, e.g. "groups", "positions.organizationalUnit". */
    User getUser(String userName, String... fetch);

    String hashPassword(String password);

    void changeUserPassword(String userName, String newPassword);

    void activateUser(String userName);
}
