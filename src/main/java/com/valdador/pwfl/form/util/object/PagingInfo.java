/*
 * Holds a grid's start offset, zero by default, and its page size, 25 by default.
 */
package com.valdador.pwfl.form.util.object;

import lombok.Data;

/** The page a grid asks for (request parameters start and limit). */
@Data
public class PagingInfo {

    private int start;

    private int limit = 25;
}
