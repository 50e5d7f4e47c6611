/*
 * Loads two PNG files from the classpath once, when the class is initialised, and keeps their
 * bytes in public constants.
 */
package com.valdador.pwfl.administration.user;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;

/** The avatars shown for users who have none of their own: one for the orange skin, one for the others. */
public class UserAvatarProperties {

    public static final byte[] DEFAULT_AVATAR = read("/images/avatar/default.png");

    public static final byte[] DEFAULT_AVATAR_ORANGE = read("/images/avatar/default_orange.png");

    /**
     * An IOException becomes an IllegalStateException, which makes class initialisation fail with
     * ExceptionInInitializerError.
     */
    private static byte[] read(String path) {
        try (InputStream in = UserAvatarProperties.class.getResourceAsStream(path)) {
            return IOUtils.toByteArray(in);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
