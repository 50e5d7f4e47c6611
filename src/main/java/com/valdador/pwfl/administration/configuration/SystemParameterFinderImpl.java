/*
 * Each call runs in a transaction; categories go through the inherited criteria helpers, while a
 * category's parameters come from an HQL query on the current session.
 */
package com.valdador.pwfl.administration.configuration;

import com.valdador.pwfl.support.HibernateEditableDao;

import java.util.List;

import org.hibernate.criterion.DetachedCriteria;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository("systemParameterFinder")
@Transactional
public class SystemParameterFinderImpl extends HibernateEditableDao<Category, String> implements SystemParameterFinder {

    @Override
    public List<Category> getAllCategories(String... fetch) {
        return findByCriteria(fetch(DetachedCriteria.forClass(Category.class), fetch));
    }

    @Override
    public List<SystemParameter> findByCategory(String categoryKey) {
        // An unknown key gives an empty list; no order is set.
        return getSession().createQuery("from SystemParameter where category.key = :categoryKey", SystemParameter.class)
                .setParameter("categoryKey", categoryKey)
                .list();
    }
}
