/*
 * Checks UserFinder's lookup of users by group name, both for a name that does not exist and for a
 * group with one saved member. The group and user are saved through the current Hibernate session
 * inside the test's transaction, so the finder sees them without a separate commit.
 */
package com.valdador.pwfl.administration.user;

import static org.junit.Assert.assertEquals;

import com.valdador.pwfl.ContextTest;
import com.valdador.pwfl.administration.user.exception.GroupNotFoundException;

import java.util.List;

import org.hibernate.SessionFactory;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.annotation.Transactional;

@Transactional
public class UserFinderTest extends ContextTest {

    @Autowired
    private SessionFactory sessionFactory;

    @Autowired
    private UserFinder userFinder;

    @Test(expected = GroupNotFoundException.class)
    public void aMissingGroupIsReported() throws Exception {
        // No group has this name, so the finder must throw GroupNotFoundException rather than
        // return an empty list.
        userFinder.findByGroup("NO SUCH GROUP");
    }

    @Test
    public void aGroupGivesItsMembers() throws Exception {
        UserGroup group = new UserGroup();
        group.setName("KANCELARIA");
        sessionFactory.getCurrentSession().save(group);
        User member = new User();
        member.setObjectId(101L);
        member.setUserName("jkowalski");
        // Membership is recorded on the user side, by adding the group to the user's groups before
        // the user is saved.
        member.getGroups().add(group);
        sessionFactory.getCurrentSession().save(member);

        List<User> users = userFinder.findByGroup("KANCELARIA");

        assertEquals(1, users.size());
        assertEquals("jkowalski", users.get(0).getUserName());
    }
}
