/*
 * Posts report forms to the report actions and checks both the page each forwards to and what
 * lands in the pm_reports, pm_report_variables and pm_report_list_values tables. submit turns its
 * variable arguments into request parameters and asserts the forward. report then finds the saved
 * report by name in the "alReports" list the page gets. The first test covers Jasper reports and
 * their parameters. The second covers reports over an existing view or over a view built from an
 * SQL query.
 */
package com.talrarex.struts.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.talrarex.database.DBManagement;
import com.talrarex.database.ReportsTable;
import com.talrarex.database.UserSearchViewTable;

import java.io.File;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.mock.web.MockHttpServletRequest;

public class ReportActionsTest extends ArchiveTestSupport {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Autowired
    private DataSource dataSource;

    private MockHttpServletRequest submit(String path, String forward, String... parameters) throws Exception {
        MockHttpServletRequest request = request(path, "admin");
        // Arguments come in name, value pairs, so an odd count throws
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < parameters.length; i += 2) {
            request.setParameter(parameters[i], parameters[i + 1]);
        }
        assertEquals(forward, perform(request).getForwardedUrl());
        return request;
    }

    @SuppressWarnings("unchecked")
    private static ReportsTable report(MockHttpServletRequest request, String name) {
        // get throws NoSuchElementException when no report has the name, which fails the test.
        return ((List<ReportsTable>) request.getAttribute("alReports")).stream().filter(r -> r.getReportName().equals(name))
                .findFirst().get();
    }

    private List<Map<String, Object>> rows(String sql, Object id) {
        return new JdbcTemplate(dataSource).queryForList(sql, id);
    }

    @Test
    public void savesAJasperReportWithItsParametersAndTheirValueListsAndReplacesThemOnEdit() throws Exception {
        String name = unique("Raport Jasper");
        String template = folder.newFile("raport.jrxml").getPath();
        // Semicolons split one form field into several values. The names "rok;dzial" yield two
        // variables, and the value list pairs "dzial;dzial" with the ids K and P.
        ReportsTable report = report(submit("/JasperReportCreate.do", "/WEB-INF/jsp/reports/reports.jsp", "reportName", name,
                "reportDefinitionPath", template, "variable[0].name", "rok;dzial", "variable[0].viewname", "Rok;Dział",
                "variable[0].value", "int", "listVariableValue[0].parameterId", "dzial;dzial",
                "listVariableValue[0].listValueId", "K;P", "listVariableValue[0].listValueDisplay", "Księgowość"), name);
        assertEquals(ReportsTable.REPORT_TYPE_JASPER, report.getReportType());
        List<Map<String, Object>> variables = rows("SELECT id, name, viewname, sorttype FROM pm_report_variables WHERE reportid = ?"
                + " ORDER BY id", report.getId());
        assertEquals("rok", variables.get(0).get("name"));
        // Only the first variable gets the given sort type. The second, given none, is stored as
        // "string".
        assertEquals("int", variables.get(0).get("sorttype"));
        assertEquals("Dział", variables.get(1).get("viewname"));
        assertEquals("string", variables.get(1).get("sorttype"));
        List<Map<String, Object>> values = rows("SELECT valueid, valuedisplay FROM pm_report_list_values WHERE reportvariableid = ?"
                + " ORDER BY id", variables.get(1).get("id"));
        assertEquals("Księgowość", values.get(0).get("valuedisplay"));
        // The second value has no display text, so its id "P" is stored as the display.
        assertEquals("P", values.get(1).get("valuedisplay"));

        submit("/JasperReportCreate.do", "/WEB-INF/jsp/reports/reports.jsp", "reportId", String.valueOf(report.getId()),
                "reportName", name, "reportDefinitionPath", template, "variable[0].name", "miesiac", "variable[0].viewname", "Miesiąc",
                "variable[0].value", "int");
        // Editing with the report's id replaces the two variables with the single new one.
        assertEquals(1, rows("SELECT name FROM pm_report_variables WHERE reportid = ?", report.getId()).size());

        MockHttpServletRequest other = request("/JasperReportCreate.do", "jan");
        other.setParameter("reportId", String.valueOf(report.getId()));
        other.setParameter("reportName", unique("Raport Jana"));
        other.setParameter("reportDefinitionPath", template);
        // Another user editing the admin's report is sent to the error page. The name and the one
        // variable stay as they were.
        assertEquals("/WEB-INF/jsp/reports/error.jsp", perform(other).getForwardedUrl());
        assertEquals(name, rows("SELECT reportname FROM pm_reports WHERE id = ?", report.getId()).get(0).get("reportname"));
        assertEquals(1, rows("SELECT name FROM pm_report_variables WHERE reportid = ?", report.getId()).size());

        // A template path to a file that does not exist is rejected.
        submit("/JasperReportCreate.do", "/WEB-INF/jsp/reports/error.jsp", "reportName", unique("Raport"),
                "reportDefinitionPath", new File(folder.getRoot(), "brak.jrxml").getPath());
    }

    @Test
    public void savesAReportOverAViewOrOverANewViewOfAnSqlQuery() throws Exception {
        String name = unique("Raport SQL");
        ReportsTable report = report(submit("/SaveReport.do", "/WEB-INF/jsp/reports/reports.jsp", "reportName", name,
                "sqlQuery", "select id as proces, name as nazwa from processes;"), name);
        UserSearchViewTable view = new DBManagement().getUserSearchView(String.valueOf(report.getViewId()));
        // The trailing semicolon is dropped from the query stored in the new view.
        assertEquals("select id as proces, name as nazwa from processes", view.getSqlQuery());
        // Each column alias of the query becomes a report variable.
        assertEquals(2, rows("SELECT name FROM pm_report_variables WHERE reportid = ? AND name IN ('proces', 'nazwa')",
                report.getId()).size());

        String onView = unique("Raport widoku");
        assertEquals(view.getId(), report(submit("/SaveReport.do", "/WEB-INF/jsp/reports/reports.jsp", "reportName", onView,
                "viewId", String.valueOf(view.getId())), onView).getViewId());

        // Reusing an existing report name is rejected.
        submit("/SaveReport.do", "/WEB-INF/jsp/reports/error.jsp", "reportName", name, "viewId", String.valueOf(view.getId()));
        String error = (String) submit("/SaveReport.do", "/WEB-INF/jsp/reports/error.jsp", "reportName", unique("Raport"),
                "sqlQuery", "select nic from nigdzie").getAttribute("errorMessage");
        assertNotNull(error);
        // Invalid SQL gives an error message with this fixed prefix, including the two spaces
        // around the slash.
        assertTrue(error.startsWith("Zapytanie zawiera błędy  /  "));
    }
}
