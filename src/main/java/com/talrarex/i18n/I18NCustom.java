/*
 * Adds no behaviour to I18N; both of its constructors fix the locale, unlike I18N's no-argument
 * one, which follows each request.
 */
package com.talrarex.i18n;

import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

/** The customer's texts (names of document classes, indexes, views); they stand in the same messages bundle. */
public class I18NCustom extends I18N {

    public I18NCustom(HttpServletRequest request) {
        super(request);
    }

    public I18NCustom(Locale locale) {
        super(locale);
    }
}
