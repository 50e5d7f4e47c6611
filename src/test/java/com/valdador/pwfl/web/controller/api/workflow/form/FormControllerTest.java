/*
 * Tests for the /api/form endpoints through MockMvc with the user admin in session. The first test
 * starts an "etykiety" process and reads its task form. It then asks for data-chooser rows, once
 * naming the chooser class and once relying on a row in pm_activity_classes that maps the
 * activity's variable to that class. The second test posts an auto-update whose task request is
 * forwarded to a fake servlet. It checks how the servlet's XML items land in the destination
 * variables. json sends each request and parses the UTF-8 body.
 */
package com.valdador.pwfl.web.controller.api.workflow.form;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.valdador.pwfl.ContextTest;
import com.valdador.pwfl.workflow.activity.ActivityFinder;
import com.valdador.pwfl.workflow.process.ProcessService;
import com.valdador.pwfl.workflow.process.util.ProcessBuilderDefinition;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;
import javax.sql.DataSource;

import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.filter.OncePerRequestFilter;

public class FormControllerTest extends ContextTest {

    /**
     * The same chooser class is named in the request in one case and stored as the activity's
     * configured chooser in the other.
     */
    private static final String RECEIVERS = "com.valdador.pwfl.util.extension.P0076.proces.pocztap.datachooser.ReceiversList";

    @Autowired
    private WebApplicationContext context;

    @Autowired
    private DataSource dataSource;

    @Autowired
    private ProcessService processService;

    @Autowired
    private ActivityFinder activityFinder;

    /**
     * The charset is given explicitly because the mock response otherwise decodes its body as
     * ISO-8859-1.
     */
    private JsonNode json(MockMvc mvc, MockHttpServletRequestBuilder request) throws Exception {
        return new ObjectMapper().readTree(mvc.perform(request.servletPath("/api").sessionAttr("username", "admin"))
                .andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8));
    }

    @Test
    public void givesTheTaskFormAndRowsOfTheNamedOrTheConfiguredDataChooser() throws Exception {
        MockMvc mvc = MockMvcBuilders.webAppContextSetup(context).build();
        // The process starts with numer_dokumentu set to ET7, and its first opened activity is the
        // task whose form is read.
        String processId = processService.createProcess(new ProcessBuilderDefinition("etykiety", "admin", null, "stelmet_etykiety",
                Collections.singletonMap("numer_dokumentu", "ET7")));
        String activityId = activityFinder.findOpenedActivities(processId).get(0).getActivityId();

        JsonNode form = json(mvc, get("/api/form").param("processId", processId).param("activityId", activityId));
        assertEquals("Dane etykiet", form.get("activityName").asText());
        assertEquals("ET7", form.get("variables").get("numer_dokumentu").asText());

        // The list names admin twice plus the unknown login nieznany, yet only admin and jan come
        // back: repeats and logins with no user drop out, and jan comes from
        // przeslane_przez_login.
        JsonNode named = json(mvc, post("/api/form/datachooser").contentType(MediaType.APPLICATION_JSON).content("{\"className\":\""
                + RECEIVERS + "\",\"start\":0,\"limit\":10,\"criteria\":{\"lista_odbiorcow\":\"admin;nieznany;admin\","
                + "\"zalogowany_login\":\"admin\",\"przeslane_przez_login\":\"jan\"},\"customKeys\":{}}"));
        assertEquals(2, named.get("total").asInt());
        assertEquals("admin", named.get("data").get(0).get("userName").asText());
        assertEquals("jan", named.get("data").get(1).get("userName").asText());

        // With no className, the chooser is found from customKeys processId, activityId and
        // variableId through this configuration row.
        new JdbcTemplate(dataSource).update("insert into pm_activity_classes (processdefid, activitydefid, kind, classname, variableid)"
                + " values ('etykiety', 'dane_etykiet', 'DATACHOOSER', ?, 'numer_dokumentu')", RECEIVERS);
        JsonNode configured = json(mvc, post("/api/form/datachooser").contentType(MediaType.APPLICATION_JSON).content("{\"start\":0,"
                + "\"limit\":10,\"criteria\":{},\"customKeys\":{\"componentId\":\"c1\",\"processId\":\"" + processId + "\",\"activityId\":\""
                + activityId + "\",\"variableId\":\"numer_dokumentu\"},\"context\":{\"zalogowany_login\":\"admin\"}}"));
        // The row is removed before the assertions, so a failing assertion does not leave it
        // behind for other tests.
        new JdbcTemplate(dataSource).update("delete from pm_activity_classes where processdefid = 'etykiety' and kind = 'DATACHOOSER'");
        // Here the criteria are empty and the logged-in login arrives in context, giving the
        // single row for admin.
        assertEquals(1, configured.get("total").asInt());
        assertEquals("Administrator", configured.get("data").get(0).get("fullName").asText());
    }

    @Test
    public void autoUpdatePutsTheItemsOfTheTasksXmlAnswerIntoTheDestinationVariables() throws Exception {
        // the container: a forward runs the task's servlet, which answers text/xml
        Filter container = new OncePerRequestFilter() {
            // MockMvc's own request dispatcher only records a forward without running anything, so
            // each request is wrapped to hand out a dispatcher whose forward writes the task's XML
            // answer.
            @Override
            protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain chain)
                    throws ServletException, IOException {
                chain.doFilter(new HttpServletRequestWrapper(request) {
                    @Override
                    public RequestDispatcher getRequestDispatcher(String path) {
                        return new RequestDispatcher() {
                            @Override
                            public void forward(ServletRequest req, ServletResponse resp) throws IOException {
                                resp.setContentType("text/xml");
                                // Item a holds the forwarded path and param, e.g.
                                // "/Kurs.customServlet:EUR"; item b holds param1, e.g.
                                // "2024-01-02".
                                resp.getWriter().write("<list><item><name>a</name><value>" + path + ":" + req.getParameter("param")
                                        + "</value></item><item><name>b</name><value>" + req.getParameter("param1") + "</value></item></list>");
                            }

                            // Only forward is used by the endpoint here, so include does nothing.
                            @Override
                            public void include(ServletRequest req, ServletResponse resp) {
                            }
                        };
                    }
                }, response);
            }
        };
        // The filter is added so the wrapped request reaches the DispatcherServlet.
        MockMvc mvc = MockMvcBuilders.webAppContextSetup(context).addFilter(container).build();

        // The values of waluta and data become param and param1; destination names take the items
        // in order, so kurs gets item a and data_kursu gets item b. brak has no third item and
        // stays null.
        JsonNode result = json(mvc, post("/api/form/autoupdate").contentType(MediaType.APPLICATION_JSON).content("{\"autoUpdate\":{"
                + "\"taskName\":\"Kurs.customServlet\",\"dataSource\":[\"waluta\",\"data\"],\"destination\":[\"kurs\",\"data_kursu\",\"brak\"]},"
                + "\"variables\":{\"waluta\":\"EUR\",\"data\":\"2024-01-02\"}}"));
        assertEquals("/Kurs.customServlet:EUR", result.get("kurs").asText());
        assertEquals("2024-01-02", result.get("data_kursu").asText());
        assertTrue(result.get("brak").isNull());

        // The task name License.do must be refused: the request ends in a ServletException instead
        // of a forward.
        assertThrows(ServletException.class, () -> json(mvc, post("/api/form/autoupdate").contentType(MediaType.APPLICATION_JSON)
                .content("{\"autoUpdate\":{\"taskName\":\"License.do\",\"dataSource\":[],\"destination\":[\"kurs\"]},\"variables\":{}}")));
    }
}
