/*
 * Mutable id and name pair with generated accessors, equality and constructor.
 */
package com.talrarex.util.form.datachooser;

import lombok.AllArgsConstructor;
import lombok.Data;

/** A form variable whose value the data chooser receives as a criterion. */
@Data
@AllArgsConstructor
public class FormCriteria {

    private String id;

    private String name;
}
