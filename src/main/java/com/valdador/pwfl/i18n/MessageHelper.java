/*
 * Static lookups go to the MessageSource from SpringContext on every call; the singleton instance
 * only hands out a MessageSourceAccessor.
 */
package com.valdador.pwfl.i18n;

import com.valdador.pwfl.util.SpringContext;

import java.util.Locale;

import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.context.support.MessageSourceAccessor;

/** Texts of the messages bundle through the Spring MessageSource, in the request's locale unless one is given. */
public class MessageHelper {

    private static final MessageHelper INSTANCE = new MessageHelper();

    public static MessageHelper getInstance() {
        return INSTANCE;
    }

    public MessageSourceAccessor getMessageSourceAccessor() {
        // Builds a new accessor over the context on every call.
        return new MessageSourceAccessor(SpringContext.getInstance());
    }

    public static String getMessage(String key, Object... args) {
        // LocaleContextHolder gives the locale bound to the current thread, falling back to the
        // default locale.
        return getMessage(key, LocaleContextHolder.getLocale(), args);
    }

    public static String getMessage(String key, Locale locale, Object... args) {
        // This MessageSource overload throws NoSuchMessageException for a missing key, unlike
        // getOptionalMessage, which falls back to the key.
        return SpringContext.getInstance().getMessage(key, args, locale);
    }

    /** The text, or the key itself when the bundle has none. */
    public static String getOptionalMessage(String key, Locale locale, Object... args) {
        return SpringContext.getInstance().getMessage(key, args, key, locale);
    }
}
