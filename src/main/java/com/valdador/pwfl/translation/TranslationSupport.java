/*
 * Looks a key up across several Translator sources, trying them in list order.
 */
package com.valdador.pwfl.translation;

import java.util.List;

public final class TranslationSupport {

    private TranslationSupport() {
    }

    /** The first translation that one of the translators holds, else the key itself. */
    public static String getMessage(String key, List<Translator> translators) {
        for (Translator translator : translators) {
            String message = translator.getString(key);
            // A translator signals a missing key by returning the key itself, so such a result
            // moves on to the next one; an empty list gives the key.
            if (!key.equals(message)) {
                return message;
            }
        }
        return key;
    }
}
