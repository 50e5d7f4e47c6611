/*
 * Contract of search conditions: each turns itself into a Hibernate Criterion, registering the
 * joins it needs on the criteria and recording their aliases in the shared set.
 */
package com.valdador.pwfl.search.hibernate;

import java.util.Set;

import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.DetachedCriteria;

/** A condition on an entity's properties; a property "a.b" joins the association "a" once per criteria. */
public interface HibernateFilter {

    Criterion toCriterion(DetachedCriteria criteria, Set<String> aliases);
}
