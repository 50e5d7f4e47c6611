/*
 * Immutable sorter, start and limit, built either by create or by the constructor.
 */
package com.valdador.pwfl.search;

import lombok.AllArgsConstructor;
import lombok.Getter;

/** Which page of results to return, and in which order; a null limit means all from start. */
@Getter
@AllArgsConstructor
public class Pagination {

    private final Sorter sorter;

    private final Integer start;

    private final Integer limit;

    /**
     * Only forwards to the constructor, so the sorter, start and limit may each be null.
     */
    public static Pagination create(Sorter sorter, Integer start, Integer limit) {
        return new Pagination(sorter, start, limit);
    }
}
