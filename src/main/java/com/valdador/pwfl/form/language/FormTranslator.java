/*
 * Resolves a message key for a locale through MessageHelper.getOptionalMessage; DocumentsService
 * uses it for the texts of its action menus.
 */
package com.valdador.pwfl.form.language;

import com.valdador.pwfl.i18n.MessageHelper;

import java.util.Locale;

import org.springframework.stereotype.Component;

/** Texts of the task forms from the messages bundle. */
@Component
public class FormTranslator {

    public String translateMessage(Locale locale, String key) {
        return MessageHelper.getOptionalMessage(key, locale);
    }
}
