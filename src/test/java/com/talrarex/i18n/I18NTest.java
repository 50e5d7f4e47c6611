/*
 * Checks that texts come from the bundle for the request's locale and that a key missing from the
 * translators is returned as itself.
 */
package com.talrarex.i18n;

import static org.junit.Assert.assertEquals;

import com.valdador.pwfl.ContextTest;
import com.valdador.pwfl.translation.TranslationSupport;
import com.valdador.pwfl.translation.TranslatorScope;
import com.valdador.pwfl.translation.Translators;

import java.util.Locale;

import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;

public class I18NTest extends ContextTest {

    @Test
    public void textsComeFromTheBundleAndAMissingKeyStandsForItself() {
        MockHttpServletRequest request = new MockHttpServletRequest();
        request.addPreferredLocale(new Locale("pl", "PL"));
        // I18N takes its locale from the request, here Polish.
        I18N i18n = new I18N(request);
        assertEquals("Usuń", i18n.getString("Usun"));

        assertEquals("Tak", TranslationSupport.getMessage("AUDIT_PARAM_VALUE_TRUE", Translators.getAll(TranslatorScope.SERVER)));
        // This key has no translation, so the key itself comes back.
        assertEquals("AUDIT_PARAM_USER", TranslationSupport.getMessage("AUDIT_PARAM_USER", Translators.getAll(TranslatorScope.SERVER)));
    }
}
