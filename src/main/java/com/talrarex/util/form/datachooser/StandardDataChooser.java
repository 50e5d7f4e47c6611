/*
 * Type annotation kept at runtime, so the chooser's definition class, named by conf, can be read
 * through reflection.
 */
package com.talrarex.util.form.datachooser;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Marks a data chooser whose window is described by a StandardDataChooserDef. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface StandardDataChooser {

    Class<? extends StandardDataChooserDef> conf();
}
