/*
 * The scopes a caller can ask Translators for; SERVER is the only one.
 */
package com.valdador.pwfl.translation;

public enum TranslatorScope {
    SERVER
}
