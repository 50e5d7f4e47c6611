/*
 * Implements the user queries on the inherited Hibernate DAO: each lookup builds a
 * DetachedCriteria on User, adds joins or fetch paths, and runs it through findByCriteria in the
 * current transaction.
 */
package com.valdador.pwfl.administration.user;

import com.valdador.pwfl.administration.user.exception.GroupNotFoundException;
import com.valdador.pwfl.support.HibernateEditableDao;

import java.util.List;

import org.hibernate.Criteria;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Restrictions;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository("userFinder")
@Transactional
public class UserFinderImpl extends HibernateEditableDao<User, Long> implements UserFinder {

    @Override
    public User findByUserName(String userName) {
        // An empty array asks for no extra fetch paths.
        return findByUserName(userName, new String[0]);
    }

    @Override
    public User findByUserName(String userName, String... fetch) {
        List<User> users = findByCriteria(fetch(DetachedCriteria.forClass(User.class), fetch)
                .add(Restrictions.eq("userName", userName)));
        // No match gives null, and several matches give the first.
        return users.isEmpty() ? null : users.get(0);
    }

    @Override
    public List<User> findByGroup(String groupName) throws GroupNotFoundException {
        Long groups = (Long) getSession().createQuery("select count(g) from UserGroup g where g.name = :name")
                .setParameter("name", groupName).uniqueResult();
        // The count separates an unknown group, which raises the checked exception, from a group
        // without members, which returns an empty list.
        if (groups == 0) {
            throw new GroupNotFoundException(groupName);
        }
        return findByCriteria(DetachedCriteria.forClass(User.class).createAlias("groups", "grp")
                .add(Restrictions.eq("grp.name", groupName)));
    }

    @Override
    public List<User> findByRoleId(Long roleId) {
        // A user holding the role through two positions yields two joined rows; the distinct
        // transformer folds them into one User.
        return findByCriteria(DetachedCriteria.forClass(User.class).createAlias("positions", "pos")
                .createAlias("pos.roles", "rol").add(Restrictions.eq("rol.id", roleId))
                .setResultTransformer(Criteria.DISTINCT_ROOT_ENTITY));
    }

    @Override
    @SuppressWarnings("unchecked")
    public List<User> findByCriteria(DetachedCriteria criteria, int start, int limit, boolean distinct) {
        // The distinct transformer works on rows already cut by setMaxResults, so when joins
        // repeat a user a page can hold fewer than limit users.
        Criteria executable = criteria.getExecutableCriteria(getSession()).setFirstResult(start).setMaxResults(limit);
        if (distinct) {
            executable.setResultTransformer(Criteria.DISTINCT_ROOT_ENTITY);
        }
        return executable.list();
    }

    @Override
    public List<User> getAll(String... fetch) {
        return findByCriteria(fetch(DetachedCriteria.forClass(User.class), fetch));
    }

    @Override
    public List<User> findByCriteria(DetachedCriteria criteria) {
        return super.findByCriteria(criteria);
    }
}
