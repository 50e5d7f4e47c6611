/*
 * Runs the query as native SQL in the transaction's current Hibernate session. It wraps the query
 * for sorting, declares the scalars, binds the parameters, then turns each row into a map keyed by
 * column alias.
 */
package com.valdador.pwfl.search.sql;

import com.valdador.pwfl.search.SortDirection;
import com.valdador.pwfl.search.Sorter;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.hibernate.SessionFactory;
import org.hibernate.query.NativeQuery;
import org.hibernate.transform.AliasToEntityMapResultTransformer;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

/** Runs native SQL built by an SQLBuilder; each row is a map of the scalar columns (all columns when none is named). */
@Repository("sqlFinder")
public class SQLFinder {

    @Autowired
    private SessionFactory sessionFactory;

    @Transactional
    @SuppressWarnings({"unchecked", "deprecation"})
    public List<Map<String, Object>> find(SQLBuilder builder) {
        String sql = builder.getQuery();
        if (!builder.getSorters().isEmpty()) {
            // Wrapping the query as a derived table lets sorting apply to any query without
            // editing its text; sorters name DESC and id ASC give "select * from (q) sorted order
            // by name desc, id asc".
            sql = "select * from (" + sql + ") sorted order by " + builder.getSorters().stream()
                    .map(SQLFinder::orderBy).collect(Collectors.joining(", "));
        }
        NativeQuery<?> query = sessionFactory.getCurrentSession().createNativeQuery(sql);
        builder.getScalars().forEach(query::addScalar);
        builder.getParameters().forEach((name, value) -> {
            // setParameterList expands one named parameter into the values of an IN clause.
            if (value instanceof Collection) {
                query.setParameterList(name, (Collection<?>) value);
            } else {
                query.setParameter(name, value);
            }
        });
        query.setResultTransformer(AliasToEntityMapResultTransformer.INSTANCE);
        return (List<Map<String, Object>>) query.list();
    }

    private static String orderBy(Sorter sorter) {
        // Property names are concatenated into the SQL, so only letters, digits and underscores
        // pass; "a.b" or an empty name throws before any query is built.
        if (!sorter.getProperty().matches("\\w+")) {
            throw new IllegalArgumentException("Niepoprawna kolumna sortowania: " + sorter.getProperty());
        }
        return sorter.getProperty() + (sorter.getDirection() == SortDirection.DESC ? " desc" : " asc");
    }
}
