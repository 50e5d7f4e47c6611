/*
 * Tests granting and revoking process rights on a single definition through
 * /AddProcessProtection.do and /DeleteProcessProtection.do as admin. user inserts a bare user row
 * with JDBC, grant posts view and create rights for a definition id and checks the forward, and
 * row picks that user's entry from the listed protections. Each result is checked both in the
 * listed ProcessProtection and through Authorization.CheckRight.
 */
package com.talrarex.struts.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.talrarex.util.Authorization;
import com.talrarex.util.ProcessProtection;

import java.util.List;

import javax.sql.DataSource;

import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.mock.web.MockHttpServletRequest;

public class ProcessProtectionActionsTest extends ArchiveTestSupport {

    @Autowired
    private DataSource dataSource;

    private String user() {
        String userName = unique("prawa").replace(' ', '_');
        // The modulo keeps the sign of nanoTime, so the id lies between 100,000,001 and
        // 899,999,999; for example, nanoTime 1,234,567,890 gives 534,567,890.
        new JdbcTemplate(dataSource).update("INSERT INTO usertable (objectid, userid) VALUES (?, ?)",
                500_000_000L + System.nanoTime() % 400_000_000L, userName);
        return userName;
    }

    private MockHttpServletRequest grant(String userName, String procTypeId) throws Exception {
        MockHttpServletRequest request = request("/AddProcessProtection.do", "admin");
        request.setParameter("procTypeId", procTypeId);
        request.setParameter("userName", userName);
        request.setParameter("viewProcess", "true");
        request.setParameter("createProcess", "true");
        assertEquals("/WEB-INF/jsp/rights/processProtections.jsp", perform(request).getForwardedUrl());
        return request;
    }

    @SuppressWarnings("unchecked")
    private static ProcessProtection row(MockHttpServletRequest request, String userName) {
        // Returns null when the user has no listed row, which the revoke check relies on.
        return ((List<ProcessProtection>) request.getAttribute("alProcessProtection")).stream()
                .filter(p -> p.getUserName().equals(userName)).findFirst().orElse(null);
    }

    @Test
    public void grantsAndRevokesTheRightsOnAProcessDefinition() throws Exception {
        String userName = user();
        MockHttpServletRequest granted = grant(userName, "kp");
        assertEquals("success", granted.getAttribute("messageType"));
        ProcessProtection protection = row(granted, userName);
        assertTrue(protection.isViewProcess() && protection.isCreateProcess());
        assertFalse(protection.isDeleteProcess() || protection.isGlobal());
        // After the grant, CheckRight on the create right for kp is expected to return 0; after
        // the revoke below, the view right is expected to return 1.
        assertEquals(0, Authorization.CheckRight("System.Workflow.Processes.create.kp", userName, false));

        MockHttpServletRequest revoke = request("/DeleteProcessProtection.do", "admin");
        revoke.setParameter("procTypeId", "kp");
        // The revoke takes the user as userId, not userName, with isGroup false.
        revoke.setParameter("userId", userName);
        revoke.setParameter("isGroup", "false");
        assertEquals("/WEB-INF/jsp/rights/processProtections.jsp", perform(revoke).getForwardedUrl());
        assertEquals(null, row(revoke, userName));
        assertEquals(1, Authorization.CheckRight("System.Workflow.Processes.view.kp", userName, false));
    }

    @Test
    public void aRightHeldOnAllDefinitionsIsNotGrantedAgainAndShownAsGlobal() throws Exception {
        String userName = user();
        // The user already holds the view right with no definition suffix. The grant for kw is
        // therefore expected to end in error, while the listed row shows view and create and is
        // not marked global.
        Authorization.addRight("System.Workflow.Processes.view", userName, false);

        MockHttpServletRequest request = grant(userName, "kw");
        assertEquals("error", request.getAttribute("messageType"));
        ProcessProtection protection = row(request, userName);
        assertTrue(protection.isViewProcess() && protection.isCreateProcess());
        assertFalse(protection.isGlobal());

        // After the create right for kw is deleted, a failing grant for an unknown user redisplays
        // the list, and this user's row is now expected to be global.
        Authorization.deleteRight("System.Workflow.Processes.create.kw", userName, false);
        MockHttpServletRequest unknownUser = grant(unique("nikt"), "kw");
        assertEquals("error", unknownUser.getAttribute("messageType"));
        assertTrue(row(unknownUser, userName).isGlobal());
    }
}
