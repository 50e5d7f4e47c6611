package com.talrarex.security;

/**
 * The form in which password system parameters are kept and exported. The program holds no cipher
 * key, so a password is kept as given and its exported text is already its plain text.
 */
public final class TextCipher {

    private TextCipher() {
    }

    public static String decrypt(String text) {
        return text;
    }
}
