/*
 * A Translator over MessageHelper's optional messages; the locale is fixed at construction, or
 * when it is null it is read from LocaleContextHolder on every call, so one shared instance
 * follows each request's locale.
 */
package com.talrarex.i18n;

import com.valdador.pwfl.i18n.MessageHelper;
import com.valdador.pwfl.translation.Translator;

import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

import org.springframework.context.i18n.LocaleContextHolder;

/** The program's texts from the messages bundle; without a locale, the current request's locale at each call. */
public class I18N implements Translator {

    private final Locale locale;

    public I18N() {
        this((Locale) null);
    }

    public I18N(HttpServletRequest request) {
        // Fixes the locale of this request for the object's whole life; the request must not be
        // null.
        this(request.getLocale());
    }

    public I18N(Locale locale) {
        this.locale = locale;
    }

    /** The text of the key, or the key itself when the bundle has none. */
    @Override
    public String getString(String key) {
        return MessageHelper.getOptionalMessage(key, locale != null ? locale : LocaleContextHolder.getLocale());
    }
}
