/*
 * Mutable id and name pair with generated accessors, equality and constructor.
 */
package com.talrarex.util.form.datachooser;

import lombok.AllArgsConstructor;
import lombok.Data;

/** A setting the data chooser receives as a custom key. */
@Data
@AllArgsConstructor
public class CustomKeys {

    private String id;

    private String name;
}
