/*
 * Struts factory that builds SpringMessageResources for each configured bundle. Each one uses the
 * MessageSource held by SpringContext and this factory's returnNull setting.
 */
package com.valdador.pwfl.web.support.struts;

import com.valdador.pwfl.util.SpringContext;

import org.apache.struts.util.MessageResources;
import org.apache.struts.util.MessageResourcesFactory;

public class SpringMessageResourcesFactory extends MessageResourcesFactory {

    @Override
    public MessageResources createResources(String config) {
        return new SpringMessageResources(SpringContext.getInstance(), this, config, returnNull);
    }
    
}
