/*
 * Encrypts and decrypts strings with AES-GCM. encrypt draws a fresh random IV on each call, so the
 * same text gives a different result every time, and decrypt reads the IV back from the first
 * twelve bytes. Both methods go through key(), which caches the key in a static field for the rest
 * of the JVM's life.
 */
package com.talrarex.security;

import com.valdador.pwfl.administration.configuration.exception.DecryptingException;
import com.valdador.pwfl.config.PropertiesStore;
import com.valdador.pwfl.util.SpringContext;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The form in which password system parameters are stored and exported: AES-GCM under the installation's key,
 * which is made at first use and kept in the settings of the home folder. The text is the Base64 of the IV
 * followed by the encrypted bytes.
 */
public final class TextCipher {

    private static final String KEY_SETTING = "systemParameters.passwordKey";

    private static final String TRANSFORMATION = "AES/GCM/NoPadding";

    /**
     * decrypt relies on this fixed length to split the stored bytes into IV and ciphertext.
     */
    private static final int IV_LENGTH = 12;

    /**
     * The 16-byte tag is appended by doFinal: "abc" encrypts to 3 + 16 = 19 bytes, stored as 12 +
     * 19 = 31 bytes, which is 44 Base64 characters.
     */
    private static final int TAG_BITS = 128;

    private static SecretKey key;

    private TextCipher() {
    }

    public static String encrypt(String text) {
        byte[] iv = new byte[IV_LENGTH];
        new SecureRandom().nextBytes(iv);
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, key(), new GCMParameterSpec(TAG_BITS, iv));
            byte[] encrypted = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
            // IV first, then ciphertext with its tag, matching the offsets that decrypt uses.
            byte[] stored = ByteBuffer.allocate(iv.length + encrypted.length).put(iv).put(encrypted).array();
            return Base64.getEncoder().encodeToString(stored);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The plain text; DecryptingException when the text was not encrypted with this installation's key. */
    public static String decrypt(String text) {
        try {
            byte[] bytes = Base64.getDecoder().decode(text);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            // The IV is read from the first 12 bytes; invalid Base64 or input shorter than that
            // throws IllegalArgumentException, and a wrong key or altered bytes fails the tag
            // check in doFinal, and both become DecryptingException.
            cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(TAG_BITS, bytes, 0, IV_LENGTH));
            return new String(cipher.doFinal(bytes, IV_LENGTH, bytes.length - IV_LENGTH), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            throw new DecryptingException(e);
        }
    }

    private static synchronized SecretKey key() throws GeneralSecurityException {
        if (key == null) {
            PropertiesStore settings = SpringContext.getBean(PropertiesStore.class);
            // The key is made and saved only when the setting is absent, so every later start
            // keeps using the same key; without that setting, values stored earlier can no longer
            // be decrypted.
            if (!settings.contains(KEY_SETTING)) {
                KeyGenerator generator = KeyGenerator.getInstance("AES");
                generator.init(256);
                settings.set(KEY_SETTING, Base64.getEncoder().encodeToString(generator.generateKey().getEncoded()));
            }
            key = new SecretKeySpec(Base64.getDecoder().decode(settings.get(KEY_SETTING)), "AES");
        }
        return key;
    }
}
