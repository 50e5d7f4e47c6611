/*
 * Runtime-retained annotation on setter classes, carrying the description and the ordered
 * parameter names that let a setter be listed and configured for an activity.
 */
package com.valdador.pwfl.form.stereotype;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Marks a variables setter (VariablesSetter) that can be configured for an activity. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Setter {

    String description() default "";

    /** Names of the parameters, in the order the setter reads them. */
    String[] parameters() default {};
}
