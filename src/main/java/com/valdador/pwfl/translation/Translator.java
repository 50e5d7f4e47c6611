/*
 * Contract of one translation source, chained by TranslationSupport.getMessage.
 */
package com.valdador.pwfl.translation;

public interface Translator {

    /** The text of the key, or the key itself when there is none. */
    String getString(String key);
}
