/*
 * Mutable holder that a caller fills with query text, scalar columns, named parameters and sorters
 * before handing it to SQLFinder.find. Its maps keep insertion order, so the scalars are declared
 * in the order they were added.
 */
package com.valdador.pwfl.search.sql;

import com.valdador.pwfl.search.Sorter;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.hibernate.type.Type;

import lombok.Getter;

/** A native SQL query with named parameters, the scalar columns to return and their order. */
@Getter
public class SQLBuilder {

    private String query;

    private final Map<String, Type> scalars = new LinkedHashMap<>();

    private final Map<String, Object> parameters = new LinkedHashMap<>();

    private final List<Sorter> sorters = new ArrayList<>();

    public SQLBuilder() {
    }

    public SQLBuilder(String query) {
        this.query = query;
    }

    public void setQuery(String query) {
        this.query = query;
    }

    public void addScalar(String name, Type type) {
        // A repeated name replaces its type but keeps its first position.
        scalars.put(name, type);
    }

    public void setParameter(String name, Object value) {
        // SQLFinder binds Collection values as lists, so one parameter can fill an IN clause.
        parameters.put(name, value);
    }

    public void setParameters(Map<String, ?> parameters) {
        // Merges into the parameters already set, overwriting any with the same names.
        this.parameters.putAll(parameters);
    }

    public void addSorter(Sorter sorter) {
        sorters.add(sorter);
    }
}
