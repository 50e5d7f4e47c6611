/*
 * Tests the action that runs a stored user search view. A process is created with a unique
 * barcode, and a view is stored through DBManagement with one active variable added by SQL. The
 * view is then run as its owner, as a stranger, and again as the stranger after a protection row
 * for '*' is added. The second test checks that view ids that are not numbers or not stored end on
 * the message page.
 */
package com.talrarex.struts.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.talrarex.database.DBManagement;
import com.talrarex.database.UserSearchViewTable;
import com.talrarex.util.AdvanceSearchResult;
import com.valdador.pwfl.workflow.process.ProcessService;
import com.valdador.pwfl.workflow.process.util.ProcessBuilderDefinition;

import java.util.Collections;
import java.util.List;

import javax.sql.DataSource;

import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.mock.web.MockHttpServletRequest;

public class SearchViewFromUserViewActionTest extends ArchiveTestSupport {

    @Autowired
    private ProcessService processService;

    @Autowired
    private DataSource dataSource;

    /**
     * Sends the view id as the user, asserts where the request was forwarded, and returns the
     * request so the caller can read the attributes the action set.
     */
    private MockHttpServletRequest run(String viewId, String userName, String forward) throws Exception {
        MockHttpServletRequest request = request("/SearchViewFromUserView.do", userName);
        request.setParameter("viewId", viewId);
        assertEquals(forward, perform(request).getForwardedUrl());
        return request;
    }

    @Test
    @SuppressWarnings("unchecked")
    public void runsTheSavedSearchForItsOwnerAndForThoseItIsSharedWith() throws Exception {
        // A unique barcode means the stored search can find only this process, which is why
        // exactly one result is expected.
        String barcode = unique("KP");
        String processId = processService.createProcess(new ProcessBuilderDefinition("kp", "admin", null, null,
                Collections.singletonMap("nr_barcode", barcode)));
        UserSearchViewTable view = new UserSearchViewTable();
        view.setViewName("Kody");
        view.setUserName("admin");
        // Stored as "true", the flag is expected back as the request attribute "showForm" with the
        // value "TRUE".
        view.setShowFormOnResult("true");
        // addUserSearchView returns the new view id. It is turned into a string because the action
        // takes it as a request parameter.
        String viewId = String.valueOf(new DBManagement().addUserSearchView(view));
        JdbcTemplate jdbc = new JdbcTemplate(dataSource);
        // The variable is marked 'on', so the view searches nr_barcode for this run's barcode.
        jdbc.update("INSERT INTO pm_usersearchview_variables (viewid, name, value, active) VALUES (?, 'nr_barcode', ?, 'on')",
                Long.valueOf(viewId), barcode);

        MockHttpServletRequest own = run(viewId, "admin", "/WEB-INF/jsp/search/advanceSearchResult.jsp");
        assertEquals("TRUE", own.getAttribute("showForm"));
        List<AdvanceSearchResult> found = (List<AdvanceSearchResult>) own.getAttribute("alSearchResult");
        assertEquals(processId, found.get(0).getProcessId());
        assertEquals(1, found.size());

        String other = unique("inny");
        // A user who neither owns the view nor appears in its protections gets the "Brak
        // uprawnień." message.
        assertEquals("Brak uprawnień.", run(viewId, other, "/WEB-INF/jsp/archive/message.jsp").getAttribute("message"));
        // A protection row with userid '*' shares the view with every user, so the same stranger
        // then gets the one result.
        jdbc.update("INSERT INTO pm_usersearchview_protections (viewid, userid) VALUES (?, '*')", Long.valueOf(viewId));
        assertEquals(1, ((List<AdvanceSearchResult>) run(viewId, other, "/WEB-INF/jsp/search/advanceSearchResult.jsp")
                .getAttribute("alSearchResult")).size());
    }

    @Test
    public void aViewIdThatIsNotANumberOrNotAStoredViewIsAnErrorOfTheView() throws Exception {
        // "1; drop" is not a number and "999999999" is a number with no stored view. Both must
        // give a message starting with the view-definition error text.
        assertTrue(((String) run("1; drop", "admin", "/WEB-INF/jsp/archive/message.jsp").getAttribute("message"))
                .startsWith("Błąd w definicji widoku użytkownika"));
        assertTrue(((String) run("999999999", "admin", "/WEB-INF/jsp/archive/message.jsp").getAttribute("message"))
                .startsWith("Błąd w definicji widoku użytkownika"));
    }
}
