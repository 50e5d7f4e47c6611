/*
 * Struts message resources that send every lookup to a Spring MessageSource, so Struts reads the
 * same messages Spring does. Only the key and locale are passed, never message arguments.
 */
package com.valdador.pwfl.web.support.struts;

import java.util.Locale;

import org.apache.struts.util.MessageResources;
import org.springframework.context.MessageSource;
import org.springframework.context.NoSuchMessageException;
import org.springframework.util.Assert;

public class SpringMessageResources extends MessageResources{

    private final MessageSource messageSource;
    
    public SpringMessageResources(MessageSource messageSource,
            SpringMessageResourcesFactory factory, String config,
            boolean returnNull) {
        super(factory, config, returnNull);
        Assert.notNull(messageSource);
        this.messageSource = messageSource;
    }


    @Override
    public String getMessage(Locale locale, String key) {
        try {
            return messageSource.getMessage(key, null, locale);
        } catch (NoSuchMessageException e) {
            return null;
        }
    }

}
