/*
 * Holds a grid's sort property, null by default, and its direction, "ASC" by default.
 */
package com.valdador.pwfl.form.util.object;

import lombok.Data;

/** The order a grid asks for (request parameters sort and dir). */
@Data
public class SortInfo {

    private String sort;

    private String dir = "ASC";
}
