/*
 * Service-level counterpart of EditableDao, without criteria queries.
 */
package com.valdador.pwfl.support;

import java.io.Serializable;

public interface EditableService<T, ID extends Serializable> {

    T get(ID id);

    void save(T object);

    void update(T object);

    void delete(T object);
}
