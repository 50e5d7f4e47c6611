/*
 * Runtime-retained annotation on validator classes, read by reflection to describe a configurable
 * validator, its parameter names and when it runs relative to earlier validators.
 */
package com.valdador.pwfl.form.stereotype;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Marks a form validator (CustomValdadorFormValidator) that can be configured for an activity. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface CustomValidator {

    String description() default "";

    /** Names of the parameters, in the order the validator reads them. */
    String[] parameters() default {};

    /**
     * Defaults to ALWAYS, so a validator runs whatever earlier validators reported unless it asks
     * for NO_ERRORS.
     */
    Situation whenToRun() default Situation.ALWAYS;

    enum Situation {
        ALWAYS,
        /** Only when the validators before it reported no errors. */
        NO_ERRORS
    }
}
