/*
 * Reads user groups, either all of them or by caller-built criteria.
 */
package com.valdador.pwfl.administration.user;

import java.util.List;

import org.hibernate.criterion.DetachedCriteria;

public interface UserGroupFinder {

    List<UserGroup> getAll();

    List<UserGroup> findByCriteria(DetachedCriteria criteria);
}
