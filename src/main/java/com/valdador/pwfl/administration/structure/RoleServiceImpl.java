/*
 * Both lookups run on the current Hibernate session within a transaction.
 */
package com.valdador.pwfl.administration.structure;

import com.valdador.pwfl.administration.user.User;

import org.hibernate.SessionFactory;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service("roleService")
@Transactional
public class RoleServiceImpl implements RoleService {

    @Autowired
    private SessionFactory sessionFactory;

    @Override
    public Role getRole(String packageId, String processDefId, String participantId) {
        // The id is composed from the three arguments, e.g. "pkg", "proc", "clerk" give
        // "pkg:proc:clerk"; uniqueResult gives null when no role has it.
        return sessionFactory.getCurrentSession()
                .createQuery("from Role where roleId = :roleId", Role.class)
                .setParameter("roleId", packageId + ":" + processDefId + ":" + participantId)
                .uniqueResult();
    }

    @Override
    @SuppressWarnings("deprecation")
    public boolean doesUserHasRole(String userName, Long roleId) {
        // Inner joins the user to positions to roles and counts the joined rows; the compared id
        // is Role.id, not the text roleId.
        Long count = (Long) sessionFactory.getCurrentSession().createCriteria(User.class)
                .createAlias("positions", "pos").createAlias("pos.roles", "rol")
                .add(Restrictions.eq("userName", userName)).add(Restrictions.eq("rol.id", roleId))
                .setProjection(Projections.rowCount()).uniqueResult();
        // Any row means some position holds the role; an unknown user or role counts zero and
        // gives false.
        return count > 0;
    }
}
