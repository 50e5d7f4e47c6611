/*
 * Gives the program's translators as a one-element list that cannot be changed, holding a new I18N
 * made on each call.
 */
package com.valdador.pwfl.translation;

import com.talrarex.i18n.I18N;

import java.util.Collections;
import java.util.List;

public final class Translators {

    private Translators() {
    }

    /** The server's texts are those of the messages bundle, in the current request's locale. */
    public static List<Translator> getAll(TranslatorScope scope) {
        return Collections.singletonList(new I18N());
    }
}
