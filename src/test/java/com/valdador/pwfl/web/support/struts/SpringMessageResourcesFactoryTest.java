/*
 * Builds Struts MessageResources for the messages bundle through the factory. It checks that a
 * known key returns the text held by the Spring message source, and that an unknown key returns
 * null.
 */
package com.valdador.pwfl.web.support.struts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.valdador.pwfl.ContextTest;

import java.util.Locale;

import org.apache.struts.util.MessageResources;
import org.junit.Test;

public class SpringMessageResourcesFactoryTest extends ContextTest {

    @Test
    public void strutsTextsComeFromTheSpringMessageSource() {
        MessageResources resources = new SpringMessageResourcesFactory().createResources("messages");
        assertEquals("Typ licencji", resources.getMessage(Locale.ENGLISH, "licenseType"));
        assertNull(resources.getMessage(Locale.ENGLISH, "no.such.key"));
    }
}
