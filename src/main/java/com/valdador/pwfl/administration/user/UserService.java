package com.valdador.pwfl.administration.user;

public interface UserService {

    User getUser(String userName);

    String hashPassword(String password);
}
