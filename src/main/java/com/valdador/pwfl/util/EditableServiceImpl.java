/*
 * Base of the editable services: every CRUD call goes straight to the DAO that the subclass puts
 * in dao, inside the Spring transaction from the class-level @Transactional.
 */
package com.valdador.pwfl.util;

import com.valdador.pwfl.support.EditableDao;
import com.valdador.pwfl.support.EditableService;

import java.io.Serializable;

import org.springframework.transaction.annotation.Transactional;

/** An EditableService that hands each call to its DAO in a transaction. */
@Transactional
public abstract class EditableServiceImpl<T, ID extends Serializable, D extends EditableDao<T, ID>> implements EditableService<T, ID> {

    /**
     * Set by subclasses; any call made before it is set fails with a NullPointerException.
     */
    protected D dao;

    @Override
    public T get(ID id) {
        return dao.get(id);
    }

    @Override
    public void save(T object) {
        dao.save(object);
    }

    @Override
    public void update(T object) {
        dao.update(object);
    }

    @Override
    public void delete(T object) {
        dao.delete(object);
    }
}
