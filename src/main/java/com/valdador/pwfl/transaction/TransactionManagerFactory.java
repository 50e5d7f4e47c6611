/*
 * Returns the HibernateTransactionManager bean from the Spring context through a static lookup
 * made on every call.
 */
package com.valdador.pwfl.transaction;

import com.valdador.pwfl.util.SpringContext;

import org.springframework.orm.hibernate5.HibernateTransactionManager;
import org.springframework.transaction.PlatformTransactionManager;

public class TransactionManagerFactory {

    public static PlatformTransactionManager getHibernateTransactionManager() {
        return SpringContext.getBean(HibernateTransactionManager.class);
    }
}
