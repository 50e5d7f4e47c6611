/*
 * How GroupHibernateFilter joins its filters: AND as a conjunction, OR as a disjunction.
 */
package com.valdador.pwfl.search;

public enum LogicOperator {
    AND, OR
}
