/*
 * Tests how Authorization resolves a right for a user who holds it only through a group or through
 * everybody ('*'). A fresh user and group are inserted by SQL and linked. Rights are then granted
 * and revoked while the check results are asserted. CheckRight and checkRight return 0 when the
 * right is granted and 1 when it is not.
 */
package com.talrarex.util;

import static org.junit.Assert.assertEquals;

import com.talrarex.struts.action.ArchiveTestSupport;

import javax.sql.DataSource;

import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;

public class AuthorizationTest extends ArchiveTestSupport {

    @Autowired
    private DataSource dataSource;

    @Test
    public void aRightGrantsTheRightsThatContainItsPartsAlsoThroughGroupsAndEverybody() throws Exception {
        String user = unique("anna");
        String group = unique("KSIEGOWOSC");
        JdbcTemplate jdbc = new JdbcTemplate(dataSource);
        // Takes an object id 1000 above the current maximum, so the new user cannot collide with
        // existing rows.
        Long userId = jdbc.queryForObject("SELECT coalesce(max(objectid), 0) + 1000 FROM usertable", Long.class);
        jdbc.update("INSERT INTO usertable (objectid, userid) VALUES (?, ?)", userId, user);
        // RETURNING hands back the group's generated objectid, which the groupuser link needs.
        Long groupId = jdbc.queryForObject("INSERT INTO grouptable (groupid) VALUES (?) RETURNING objectid", Long.class, group);
        jdbc.update("INSERT INTO groupuser (groupid, userid) VALUES (?, ?)", groupId, userId);

        // Before any grant, the user does not hold the right.
        assertEquals(1, Authorization.CheckRight("System.Archive.DocClasses.7.delete", user, false));
        Authorization.addRight("System.Archive.DocClasses.delete", group, true);
        // The group holds "System.Archive.DocClasses.delete", whose parts all appear in
        // "System.Archive.DocClasses.7.delete". The user, as a member, therefore passes.
        // "…7.modify" lacks the "delete" part and still fails below.
        assertEquals(0, Authorization.CheckRight("System.Archive.DocClasses.7.delete", user, false));
        // The four-argument checkRight with the last flag false does not see this group grant and
        // returns 1.
        assertEquals(1, Authorization.checkRight("System.Archive.DocClasses.7.delete", user, false, false));
        assertEquals(1, Authorization.CheckRight("System.Archive.DocClasses.7.modify", user, false));

        Authorization.deleteRight("System.Archive.DocClasses.delete", group, true);
        // After the revoke, the user is back to 1.
        assertEquals(1, Authorization.CheckRight("System.Archive.DocClasses.7.delete", user, false));
        Authorization.addRight("System.Archive.DocClasses.7", "*", false);
        // The right for '*' on "System.Archive.DocClasses.7" covers "modify" on class 7 for every
        // user. It matches even though the checked name is lower case.
        assertEquals(0, Authorization.checkRight("system.archive.docclasses.7.modify", user, false, false));
        // Removes the everybody grant so it cannot affect other tests sharing the database.
        Authorization.deleteRight("System.Archive.DocClasses.7", "*", false);
    }
}
