/*
 * Data access contract for one entity type: get by id, save, update, delete, and query with a
 * detached Hibernate criteria.
 */
package com.valdador.pwfl.support;

import java.io.Serializable;
import java.util.List;

import org.hibernate.criterion.DetachedCriteria;

public interface EditableDao<T, ID extends Serializable> {

    T get(ID id);

    void save(T object);

    void update(T object);

    void delete(T object);

    List<T> findByCriteria(DetachedCriteria criteria);
}
