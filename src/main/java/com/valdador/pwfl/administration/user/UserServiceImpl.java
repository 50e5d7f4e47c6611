package com.valdador.pwfl.administration.user;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service("userService")
@Transactional
public class UserServiceImpl implements UserService {

    @Autowired
    private UserFinder userFinder;

    @Override
    public User getUser(String userName) {
        return userFinder.findByUserName(userName);
    }

    @Override
    public User getUser(String userName, String... fetch) {
        return userFinder.findByUserName(userName, fetch);
    }

    /** SHA-256 of the password's UTF-8 bytes, as lowercase hex. */
    @Override
    public String hashPassword(String password) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(password.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void changeUserPassword(String userName, String newPassword) {
        userFinder.findByUserName(userName).setPassword(hashPassword(newPassword));
    }

    @Override
    public void activateUser(String userName) {
        userFinder.findByUserName(userName).setActive(true);
    }
}
