/*
 * Immutable request data that a form component hands to DataChooserCaller, which reads the page
 * window, the sorter and the search text from it.
 */
package com.valdador.pwfl.workflow.component;

import com.valdador.pwfl.search.Pagination;

import lombok.AllArgsConstructor;
import lombok.Getter;

/** The page and order a form component asks for, and the text the user searches for (null for none). */
@Getter
@AllArgsConstructor
public class ComponentQueryData {

    private final Pagination pagination;

    private final String query;
}
