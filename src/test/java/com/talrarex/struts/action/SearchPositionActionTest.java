/*
 * Tests the position search action in two ways. The first test calls execute directly with a
 * hand-built mapping, form and mock request inside a transaction. The second goes through the
 * request and perform helpers of ArchiveTestSupport, with positions inserted by plain SQL. Both
 * tests read the result list that the action leaves in the "positionsInfo" request attribute.
 */
package com.talrarex.struts.action;

import static org.junit.Assert.assertEquals;

import com.talrarex.struts.form.SearchPositionForm;
import com.talrarex.util.PositionInfo;
import com.valdador.pwfl.administration.structure.OrganizationalUnit;
import com.valdador.pwfl.administration.structure.Position;

import java.util.List;

import javax.sql.DataSource;

import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.displaytag.util.ParamEncoder;
import org.hibernate.SessionFactory;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.transaction.annotation.Transactional;

public class SearchPositionActionTest extends ArchiveTestSupport {

    @Autowired
    private SessionFactory sessionFactory;

    @Autowired
    private DataSource dataSource;

    @Test
    @Transactional
    @SuppressWarnings("unchecked")
    public void positionsAreFilteredByNameWithAWildcard() {
        // The unit is saved first, so the positions that refer to it point at a persisted unit in
        // the same session.
        OrganizationalUnit unit = new OrganizationalUnit();
        unit.setName("Księgowość");
        unit.setSymbol("KS");
        sessionFactory.getCurrentSession().save(unit);
        // "Główna księgowa" contains "księg" but does not start with "Księg", so the prefix
        // pattern "Księg*" must leave it out. Only "Księgowa" is expected to match.
        Position head = position("Główna księgowa", "GK", unit, null);
        // Its higher position is the head, so the single matching row must report "GK" as the
        // higher symbol and "Księgowość" as the unit name.
        position("Księgowa", "K1", unit, head);
        // A position with no unit and no higher position, whose name does not match the pattern at
        // all.
        position("Kierowca", "KR", null, null);
        ActionMapping mapping = new ActionMapping();
        // Only the "showNewPositions" forward is registered, so the action can only return that
        // name here.
        mapping.addForwardConfig(new ActionForward("showNewPositions", "/WEB-INF/jsp/positions.jsp", false));
        MockHttpServletRequest request = new MockHttpServletRequest("GET", "/SearchPosition.do");
        // The logged-in user is simulated through the session attribute "username".
        request.getSession().setAttribute("username", "admin");
        SearchPositionForm form = new SearchPositionForm();
        form.setSearchPositionName("Księg*");

        ActionForward forward = new SearchPositionAction().execute(mapping, form, request, new MockHttpServletResponse());

        assertEquals("showNewPositions", forward.getName());
        List<PositionInfo> rows = (List<PositionInfo>) request.getAttribute("positionsInfo");
        assertEquals(1, rows.size());
        assertEquals("GK", rows.get(0).getM_sHigherPositionSymbol());
        assertEquals("Księgowość", rows.get(0).getM_sOrgUnitName());
        // The page-size attribute is expected as the string "1", equal to the one row found.
        assertEquals("1", request.getAttribute("iMaxPageSize"));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void theExportHoldsEveryMatchingPositionNotOnlyOnePage() throws Exception {
        // This test has no transaction, so the JDBC inserts stay in the database. The unique name
        // keeps rows from earlier runs out of the match.
        String name = unique("Magazynier");
        // Twenty-two matching rows, so an export cut to one page of the list would return fewer
        // than the asserted 22.
        for (int i = 0; i < 22; i++) {
            new JdbcTemplate(dataSource).update("INSERT INTO pm_positions (name, symbol) VALUES (?, ?)", name + " " + i, "M" + i);
        }
        MockHttpServletRequest request = request("/SearchPosition.do", "admin");
        request.setParameter("searchPositionName", name + "*");
        // Builds displaytag's encoded export parameter name for the table with id "group". Its
        // presence makes the action produce the export list instead of a page.
        request.setParameter(new ParamEncoder("group").encodeParameterName("e"), "2");
        perform(request);

        assertEquals(22, ((List<PositionInfo>) request.getAttribute("positionsInfo")).size());
    }

    /**
     * Saves a position in the current Hibernate session. Unit and higher position may each be
     * null.
     */
    private Position position(String name, String symbol, OrganizationalUnit unit, Position higher) {
        Position position = new Position();
        position.setName(name);
        position.setSymbol(symbol);
        position.setOrganizationalUnit(unit);
        position.setHigherPosition(higher);
        sessionFactory.getCurrentSession().save(position);
        return position;
    }
}
