/*
 * Lookups of parameter categories and of the parameters in one category, by its key.
 */
package com.valdador.pwfl.administration.configuration;

import java.util.List;

public interface SystemParameterFinder {

    /** All categories; the fetch paths ("systemParameters") name associations loaded with them. */
    List<Category> getAllCategories(String... fetch);

    List<SystemParameter> findByCategory(String categoryKey);
}
