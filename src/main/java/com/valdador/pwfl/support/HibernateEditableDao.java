/*
 * Base DAO implementing EditableDao through the session bound to the current transaction, so
 * subclasses only name their entity type. It reads that type from its own generic superclass and
 * offers fetch to load associations eagerly in criteria queries.
 */
package com.valdador.pwfl.support;

import java.io.Serializable;
import java.lang.reflect.ParameterizedType;
import java.util.List;

import org.hibernate.Criteria;
import org.hibernate.FetchMode;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.criterion.DetachedCriteria;
import org.springframework.beans.factory.annotation.Autowired;

/** An EditableDao over the program's SessionFactory, in the caller's transaction. */
public abstract class HibernateEditableDao<T, ID extends Serializable> implements EditableDao<T, ID> {

    @Autowired
    protected SessionFactory sessionFactory;

    private final Class<T> type;

    @SuppressWarnings("unchecked")
    protected HibernateEditableDao() {
        // Requires the concrete class to extend this class directly with a concrete type, as in
        // UserDao extends HibernateEditableDao<User, Long>, so that the first type argument is the
        // entity class.
        type = (Class<T>) ((ParameterizedType) getClass().getGenericSuperclass()).getActualTypeArguments()[0];
    }

    protected Session getSession() {
        // getCurrentSession needs a session bound to the running transaction, otherwise Hibernate
        // throws.
        return sessionFactory.getCurrentSession();
    }

    @Override
    public T get(ID id) {
        // Returns null when no row has the id.
        return getSession().get(type, id);
    }

    @Override
    public void save(T object) {
        getSession().save(object);
    }

    @Override
    public void update(T object) {
        // merge copies the object's state onto the managed instance, so detached objects can be
        // updated; the passed object itself stays detached.
        getSession().merge(object);
    }

    @Override
    public void delete(T object) {
        getSession().delete(object);
    }

    @Override
    @SuppressWarnings("unchecked")
    public List<T> findByCriteria(DetachedCriteria criteria) {
        return criteria.getExecutableCriteria(getSession()).list();
    }

    /** Loads the named association paths with the results, each result once. */
    protected static DetachedCriteria fetch(DetachedCriteria criteria, String... paths) {
        for (String path : paths) {
            criteria.setFetchMode(path, FetchMode.JOIN);
        }
        if (paths.length > 0) {
            // Join fetching repeats a root row once per child, and DISTINCT_ROOT_ENTITY folds the
            // copies back in memory, so an order with three lines comes back once, not three
            // times.
            criteria.setResultTransformer(Criteria.DISTINCT_ROOT_ENTITY);
        }
        return criteria;
    }
}
