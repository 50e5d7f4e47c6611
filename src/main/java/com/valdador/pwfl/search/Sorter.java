/*
 * Immutable property name and direction; SQLFinder accepts only property names made of word
 * characters.
 */
package com.valdador.pwfl.search;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class Sorter {

    private final String property;

    private final SortDirection direction;
}
