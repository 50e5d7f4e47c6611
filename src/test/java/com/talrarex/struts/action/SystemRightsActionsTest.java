/*
 * Tests the two rights-administration actions. AddingSystemRights lists the grantable module
 * names. RightsAdmin shows right holders either as a table, with one SystemProtection per right
 * and holder, or flat, with one SystemProtectionFlat per holder showing yes or no icons per right.
 * A unique group given two rights lets the test pick its own rows out of shared data.
 */
package com.talrarex.struts.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.talrarex.util.Authorization;
import com.talrarex.util.MainRightsTable;
import com.talrarex.util.SystemProtection;
import com.talrarex.util.SystemProtectionFlat;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;

public class SystemRightsActionsTest extends ArchiveTestSupport {

    @Test
    @SuppressWarnings("unchecked")
    public void listsTheGrantableRightsWithTheEnabledOptionalOnes() throws Exception {
        MockHttpServletRequest request = request("/AddingSystemRights.do", "admin");
        assertEquals("/WEB-INF/jsp/rights/addingSystemRights.jsp", perform(request).getForwardedUrl());
        List<String> rights = ((List<MainRightsTable>) request.getAttribute("mainRights")).stream()
                .map(MainRightsTable::getM_sModuleName).collect(Collectors.toList());
        // The root right "System" must come first, ahead of the more specific module names.
        assertEquals("System", rights.get(0));
        assertTrue(rights.contains("System.Workflow.Processes.stats"));
        assertTrue(rights.contains("System.UserAccount") && rights.contains("System.Views"));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void showsWhoHoldsEachSystemRightAsATableOrOneRowPerHolder() throws Exception {
        String group = unique("ksiegowosc");
        Authorization.addRight("System.Reports", group, true);
        Authorization.addRight("System.Workflow.Calendar", group, true);

        MockHttpServletRequest table = request("/RightsAdmin.do", "admin");
        table.setParameter("type", "table");
        assertEquals("/WEB-INF/jsp/rights/systemRights.jsp", perform(table).getForwardedUrl());
        List<String> held = ((List<SystemProtection>) table.getAttribute("alSystemProtection")).stream()
                .filter(p -> p.getUserName().equals(group)).map(SystemProtection::getModuleName).collect(Collectors.toList());
        // Calendar is expected before Reports although the rights were granted in the opposite
        // order. The order comes from the action, not from the grants.
        assertEquals(List.of("System.Workflow.Calendar", "System.Reports"), held);

        MockHttpServletRequest flat = request("/RightsAdmin.do", "admin");
        flat.setParameter("type", "flat");
        assertEquals("/WEB-INF/jsp/rights/systemRightsFlat.jsp", perform(flat).getForwardedUrl());
        SystemProtectionFlat row = ((List<SystemProtectionFlat>) flat.getAttribute("alSystemProtection")).stream()
                .filter(p -> p.getUserName().equals(group)).findFirst().get();
        // The group was granted with the group flag true, which the flat row reports as the string
        // "true".
        assertEquals("true", row.getIsGroupVar());
        assertTrue(row.getReports().contains("yes.gif") && row.getCalendar().contains("yes.gif"));
        // The group never got the admin right, so its admin column must show the no icon.
        assertTrue(row.getAdmin().contains("no.gif"));
    }
}
