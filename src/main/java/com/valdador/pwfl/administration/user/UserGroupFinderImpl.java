/*
 * Runs user group queries through the inherited Hibernate DAO inside a transaction.
 */
package com.valdador.pwfl.administration.user;

import com.valdador.pwfl.support.HibernateEditableDao;

import java.util.List;

import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Order;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository("userGroupFinder")
@Transactional
public class UserGroupFinderImpl extends HibernateEditableDao<UserGroup, Long> implements UserGroupFinder {

    @Override
    public List<UserGroup> getAll() {
        // Ascending by name as the database compares strings, so case handling follows the
        // database's collation.
        return findByCriteria(DetachedCriteria.forClass(UserGroup.class).addOrder(Order.asc("name")));
    }

    @Override
    public List<UserGroup> findByCriteria(DetachedCriteria criteria) {
        return super.findByCriteria(criteria);
    }
}
