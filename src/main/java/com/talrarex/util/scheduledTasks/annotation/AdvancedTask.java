/*
 * Marks a public method as a task the runner may call; runtime retention is what lets
 * isAnnotationPresent see it.
 */
package com.talrarex.util.scheduledTasks.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface AdvancedTask {

    enum Translator {
        I18N, I18NCUSTOM
    }

    /**
     * Required, having no default.
     */
    String name();

    String description() default "";

    boolean cancelable() default true;

    Translator translator() default Translator.I18N;
}
