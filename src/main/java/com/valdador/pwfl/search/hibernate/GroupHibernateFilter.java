/*
 * Combines HibernateFilter conditions into one Hibernate junction. Because a group is itself a
 * filter, groups can nest, and every filter in the tree shares one alias set, so each association
 * path is joined only once.
 */
package com.valdador.pwfl.search.hibernate;

import com.valdador.pwfl.search.LogicOperator;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Junction;
import org.hibernate.criterion.Restrictions;

/** Filters joined by one logic operator (AND unless set). */
public class GroupHibernateFilter implements HibernateFilter {

    private LogicOperator logicOperator = LogicOperator.AND;

    private final List<HibernateFilter> filters = new ArrayList<>();

    public void setLogicOperator(LogicOperator logicOperator) {
        this.logicOperator = logicOperator;
    }

    public void addFilter(HibernateFilter filter) {
        filters.add(filter);
    }

    @Override
    public Criterion toCriterion(DetachedCriteria criteria, Set<String> aliases) {
        // Any operator other than OR, null included, gives a conjunction; the filters are added in
        // list order.
        Junction junction = logicOperator == LogicOperator.OR ? Restrictions.disjunction() : Restrictions.conjunction();
        for (HibernateFilter filter : filters) {
            junction.add(filter.toCriterion(criteria, aliases));
        }
        return junction;
    }

    /** Adds the group's condition to the criteria. */
    public void apply(DetachedCriteria criteria) {
        // Starts a fresh alias set for each call, which the whole filter tree then shares while
        // building its condition.
        criteria.add(toCriterion(criteria, new HashSet<>()));
    }
}
