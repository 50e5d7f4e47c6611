/*
 * Mutable pair of a chosen row's column id and the form variable that column fills.
 */
package com.talrarex.util.form.datachooser;

import lombok.AllArgsConstructor;
import lombok.Data;

/** Which column of the chosen row goes into which form variable. */
@Data
@AllArgsConstructor
public class Mappings {

    private String columnId;

    private String variableId;
}
