/*
 * Reads, saves and merges entities of one class through the current Hibernate session, and wraps
 * every call in a new TransactionTemplate over the Hibernate transaction manager. The
 * SessionFactory and the manager are looked up on each call, so an instance can be made before the
 * Spring context is ready but can only be used after it.
 */
package com.valdador.pwfl.util;

import com.valdador.pwfl.support.CustomService;

import java.io.Serializable;

import org.hibernate.SessionFactory;
import org.springframework.transaction.support.TransactionTemplate;

/** A CustomService over the program's SessionFactory; each call runs in its own transaction. */
class CustomServiceImpl<T, K extends Serializable> implements CustomService<T, K> {

    private final Class<T> type;

    CustomServiceImpl(Class<T> type) {
        this.type = type;
    }

    private SessionFactory sessionFactory() {
        return SpringContext.getBean(SessionFactory.class);
    }

    private TransactionTemplate transaction() {
        return new TransactionTemplate(com.valdador.pwfl.transaction.TransactionManagerFactory.getHibernateTransactionManager());
    }

    @Override
    public T get(K key) {
        // Gives null when no row has the key, as Session.get does.
        return transaction().execute(status -> sessionFactory().getCurrentSession().get(type, key));
    }

    @Override
    public void save(T object) {
        transaction().executeWithoutResult(status -> sessionFactory().getCurrentSession().save(object));
    }

    @Override
    public void update(T object) {
        // merge copies the object's state onto the managed instance; the object passed in stays
        // detached.
        transaction().executeWithoutResult(status -> sessionFactory().getCurrentSession().merge(object));
    }
}
