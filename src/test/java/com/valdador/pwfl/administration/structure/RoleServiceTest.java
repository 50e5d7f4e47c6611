/*
 * Checks that RoleService resolves a role from three name parts and tells which users hold it
 * through a position, and that UserFinder lists those holders. The test saves a role, a position
 * carrying it and two users through the same current session, then queries the services in that
 * transaction. Only one user is linked to the position, so the other gives the negative case.
 */
package com.valdador.pwfl.administration.structure;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.valdador.pwfl.ContextTest;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserFinder;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.annotation.Transactional;

@Transactional
public class RoleServiceTest extends ContextTest {

    @Autowired
    private SessionFactory sessionFactory;

    @Autowired
    private RoleService roleService;

    @Autowired
    private UserFinder userFinder;

    @Test
    public void aProcessRoleIsHeldThroughAPosition() {
        Session session = sessionFactory.getCurrentSession();
        Role role = new Role();
        // The stored id joins the three parts with colons, and getRole is expected to find it from
        // the same three parts given separately.
        role.setRoleId("stelmet_poczta_wychodza:kw:kancelaria");
        session.save(role);
        Position position = new Position();
        position.getRoles().add(role);
        session.save(position);
        // Only holder gets the position; "other" is saved with none, so it must not count as
        // holding the role and must not be returned by findByRoleId.
        User holder = user(201L, "holder");
        holder.getPositions().add(position);
        user(202L, "other");

        Role found = roleService.getRole("stelmet_poczta_wychodza", "kw", "kancelaria");

        assertEquals(role.getId(), found.getId());
        assertTrue(roleService.doesUserHasRole("holder", found.getId()));
        assertFalse(roleService.doesUserHasRole("other", found.getId()));
        assertEquals(1, userFinder.findByRoleId(found.getId()).size());
    }

    private User user(Long id, String userName) {
        User user = new User();
        user.setObjectId(id);
        user.setUserName(userName);
        sessionFactory.getCurrentSession().save(user);
        return user;
    }
}
