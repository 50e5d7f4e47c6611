/*
 * A TransactionTemplate bound at construction to the Hibernate transaction manager, so the Spring
 * context must already be started before one is created.
 */
package com.valdador.pwfl.transaction.support;

import com.valdador.pwfl.transaction.TransactionManagerFactory;

import org.springframework.transaction.support.TransactionTemplate;

/** A transaction over the engine's tables, which share the program's database and transaction manager. */
public class SharkTransactionTemplate extends TransactionTemplate {

    public SharkTransactionTemplate() {
        super(TransactionManagerFactory.getHibernateTransactionManager());
    }
}
