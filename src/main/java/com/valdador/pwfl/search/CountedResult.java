/*
 * Pairs one page of results with the total match count; the no-argument constructor leaves data as
 * an empty list and total at zero.
 */
package com.valdador.pwfl.search;

import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/** One page of results with the number of all matching results. */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class CountedResult<T> {

    private List<T> data = new ArrayList<>();

    private long total;
}
