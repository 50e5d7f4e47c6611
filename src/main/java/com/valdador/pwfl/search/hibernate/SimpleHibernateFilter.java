/*
 * Turns one property, value and operator into a Hibernate restriction, left-joining the
 * association path of a dotted property first.
 */
package com.valdador.pwfl.search.hibernate;

import com.valdador.pwfl.search.FilterOperator;

import java.util.Set;

import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Restrictions;
import org.hibernate.sql.JoinType;

public class SimpleHibernateFilter implements HibernateFilter {

    private final String property;

    private final Object value;

    private final FilterOperator operator;

    public SimpleHibernateFilter(String property, Object value, FilterOperator operator) {
        this.property = property;
        this.value = value;
        this.operator = operator;
    }

    @Override
    public Criterion toCriterion(DetachedCriteria criteria, Set<String> aliases) {
        String name = property;
        // dot > 0 leaves plain names, and names with only a leading dot, untouched.
        int dot = property.lastIndexOf('.');
        if (dot > 0) {
            String path = property.substring(0, dot);
            // For "owner.address.city" the path is owner.address, the alias owner_address_ and the
            // name owner_address_.city, because the substring keeps the dot.
            String alias = path.replace('.', '_') + "_";
            // Set.add returns false for an alias already created, so sibling filters on the same
            // path reuse one join instead of adding a second.
            if (aliases.add(alias)) {
                criteria.createAlias(path, alias, JoinType.LEFT_OUTER_JOIN);
            }
            name = alias + property.substring(dot);
        }
        switch (operator) {
        case LIKE:
            // LIKE passes the value unchanged, so any wildcards must already be in it; ISNULL
            // ignores the value.
            return Restrictions.like(name, value);
        case ISNULL:
            return Restrictions.isNull(name);
        default:
            return Restrictions.eq(name, value);
        }
    }
}
