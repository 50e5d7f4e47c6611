/*
 * Generic contract to get an entity by key and to save or update it, with no delete.
 */
package com.valdador.pwfl.support;

import java.io.Serializable;

/** Reads and writes entities of one class by key, for entities that have no service of their own. */
public interface CustomService<T, K extends Serializable> {

    T get(K key);

    void save(T object);

    void update(T object);
}
