/*
 * Query contract for users by login, group, role id or a caller-built Hibernate criteria,
 * optionally paged, with fetch paths.
 */
package com.valdador.pwfl.administration.user;

import com.valdador.pwfl.administration.user.exception.GroupNotFoundException;

import java.util.List;

import org.hibernate.criterion.DetachedCriteria;

/** Reads users; the fetch paths name associations ("groups", "positions.organizationalUnit") loaded with them. */
public interface UserFinder {

    User findByUserName(String userName);

    User findByUserName(String userName, String... fetch);

    /**
     * Throws when no group of that name exists, which tells a missing group apart from one without
     * members.
     */
    List<User> findByGroup(String groupName) throws GroupNotFoundException;

    /** Users holding a position with the role of this id. */
    List<User> findByRoleId(Long roleId);

    List<User> findByCriteria(DetachedCriteria criteria);

    List<User> findByCriteria(DetachedCriteria criteria, int start, int limit, boolean distinct);

    List<User> getAll(String... fetch);
}
