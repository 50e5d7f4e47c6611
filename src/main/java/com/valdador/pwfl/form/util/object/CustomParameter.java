/*
 * Pairs a configured id with its resolved value; it can be built empty or from both fields.
 */
package com.valdador.pwfl.form.util.object;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/** A configured parameter of a validator or setter: the variable id (or a literal) and the form's value of it. */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class CustomParameter {

    private String id;

    private String value;
}
