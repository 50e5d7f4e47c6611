/*
 * Comparisons that SimpleHibernateFilter applies; EQ, like any operator other than LIKE and
 * ISNULL, becomes an equality.
 */
package com.valdador.pwfl.search;

public enum FilterOperator {
    EQ, LIKE, ISNULL
}
