/*
 * Gives the Hibernate session bound to the current transaction, so native queries run in the
 * caller's transaction.
 */
package com.valdador.pwfl.util;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/** The Hibernate session of the current transaction, for native queries. */
@Component
public class QueryExecutor {

    @Autowired
    private SessionFactory sessionFactory;

    /**
     * getCurrentSession needs an active transaction or session context; outside one it throws.
     */
    public Session getSession() {
        return sessionFactory.getCurrentSession();
    }
}
