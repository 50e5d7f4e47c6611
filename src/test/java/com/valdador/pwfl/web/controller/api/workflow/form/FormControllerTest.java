package com.valdador.pwfl.web.controller.api.workflow.form;

import static org.junit.Assert.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.valdador.pwfl.ContextTest;
import com.valdador.pwfl.web.dto.workflow.form.AutoUpdateDto;
import com.valdador.pwfl.workflow.activity.ActivityFinder;
import com.valdador.pwfl.workflow.form.AutoUpdate;
import com.valdador.pwfl.workflow.process.ProcessService;
import com.valdador.pwfl.workflow.process.util.ProcessBuilderDefinition;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.sql.DataSource;

import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.context.WebApplicationContext;

public class FormControllerTest extends ContextTest {

    private static final String RECEIVERS = "com.valdador.pwfl.util.extension.P0076.proces.pocztap.datachooser.ReceiversList";

    @Autowired
    private WebApplicationContext context;

    @Autowired
    private DataSource dataSource;

    @Autowired
    private ProcessService processService;

    @Autowired
    private ActivityFinder activityFinder;

    @Autowired
    private FormController apiFormController;

    private JsonNode json(MockMvc mvc, MockHttpServletRequestBuilder request) throws Exception {
        return new ObjectMapper().readTree(mvc.perform(request.servletPath("/api").sessionAttr("username", "admin"))
                .andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8));
    }

    @Test
    public void givesTheTaskFormAndRowsOfTheNamedOrTheConfiguredDataChooser() throws Exception {
        MockMvc mvc = MockMvcBuilders.webAppContextSetup(context).build();
        String processId = processService.createProcess(new ProcessBuilderDefinition("etykiety", "admin", null, "stelmet_etykiety",
                Collections.singletonMap("numer_dokumentu", "ET7")));
        String activityId = activityFinder.findOpenedActivities(processId).get(0).getActivityId();

        JsonNode form = json(mvc, get("/api/form").param("processId", processId).param("activityId", activityId));
        assertEquals("Dane etykiet", form.get("activityName").asText());
        assertEquals("ET7", form.get("variables").get("numer_dokumentu").asText());

        JsonNode named = json(mvc, post("/api/form/datachooser").contentType(MediaType.APPLICATION_JSON).content("{\"className\":\""
                + RECEIVERS + "\",\"start\":0,\"limit\":10,\"criteria\":{\"lista_odbiorcow\":\"admin;nieznany;admin\","
                + "\"zalogowany_login\":\"admin\",\"przeslane_przez_login\":\"jan\"},\"customKeys\":{}}"));
        assertEquals(2, named.get("total").asInt());
        assertEquals("admin", named.get("data").get(0).get("userName").asText());
        assertEquals("jan", named.get("data").get(1).get("userName").asText());

        new JdbcTemplate(dataSource).update("insert into pm_activity_classes (processdefid, activitydefid, kind, classname, variableid)"
                + " values ('etykiety', 'dane_etykiet', 'DATACHOOSER', ?, 'numer_dokumentu')", RECEIVERS);
        JsonNode configured = json(mvc, post("/api/form/datachooser").contentType(MediaType.APPLICATION_JSON).content("{\"start\":0,"
                + "\"limit\":10,\"criteria\":{},\"customKeys\":{\"componentId\":\"c1\",\"processId\":\"" + processId + "\",\"activityId\":\""
                + activityId + "\",\"variableId\":\"numer_dokumentu\"},\"context\":{\"zalogowany_login\":\"admin\"}}"));
        new JdbcTemplate(dataSource).update("delete from pm_activity_classes where processdefid = 'etykiety' and kind = 'DATACHOOSER'");
        assertEquals(1, configured.get("total").asInt());
        assertEquals("Administrator", configured.get("data").get(0).get("fullName").asText());
    }

    @Test
    public void autoUpdatePutsTheItemsOfTheTasksAnswerIntoTheDestinationVariables() throws Exception {
        MockHttpServletRequest request = new MockHttpServletRequest() {
            @Override
            public RequestDispatcher getRequestDispatcher(String path) {
                return new RequestDispatcher() {
                    @Override
                    public void forward(ServletRequest req, ServletResponse resp) throws java.io.IOException {
                        resp.getWriter().write("<list><item><name>a</name><value>" + path + ":" + req.getParameter("param")
                                + "</value></item><item><name>b</name><value>" + req.getParameter("param1") + "</value></item></list>");
                    }

                    @Override
                    public void include(ServletRequest req, ServletResponse resp) {
                    }
                };
            }
        };
        AutoUpdate autoUpdate = new AutoUpdate();
        autoUpdate.setTaskName("Kurs.customServlet");
        autoUpdate.setDataSource(Arrays.asList("waluta", "data"));
        autoUpdate.setDestination(Arrays.asList("kurs", "data_kursu", "brak"));
        AutoUpdateDto dto = new AutoUpdateDto();
        dto.setAutoUpdate(autoUpdate);
        dto.setVariables(Map.of("waluta", "EUR", "data", "2024-01-02"));

        Map<String, Object> result = apiFormController.getAutoUpdate(dto, request, new MockHttpServletResponse());
        assertEquals("/Kurs.customServlet:EUR", result.get("kurs"));
        assertEquals("2024-01-02", result.get("data_kursu"));
        assertEquals(null, result.get("brak"));
    }
}
