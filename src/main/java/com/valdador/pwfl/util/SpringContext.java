/*
 * Keeps the ApplicationContext in a static field when Spring hands it over, so the factory classes
 * can look beans up from static code.
 */
package com.valdador.pwfl.util;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Component;

/** A post-processor, so it is made before the other beans: classes whose static fields use the factories can be beans. */
@Component
public class SpringContext implements ApplicationContextAware, BeanPostProcessor {

    /**
     * Null until setApplicationContext runs; getBean calls made before then throw a
     * NullPointerException.
     */
    private static ApplicationContext context;

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        context = applicationContext;
    }

    public static ApplicationContext getInstance() {
        return context;
    }

    public static <T> T getBean(Class<T> type) {
        return context.getBean(type);
    }

    /**
     * Looks the bean up by name and returns it as Object, so the caller must cast it.
     */
    public static Object getBean(String name) {
        return context.getBean(name);
    }
}
