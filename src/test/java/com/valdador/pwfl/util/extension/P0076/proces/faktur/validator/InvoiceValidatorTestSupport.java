/*
 * Gives each invoice validator test a fresh st_faktury process standing at its first user task. It
 * also provides helpers that register validators for that task and accept its form over HTTP.
 * startInvoice must run first, because configure reads the task's definition id and acceptAs posts
 * its activity id. The four result helpers classify the JSON answer as refused, asked once or
 * accepted, and ask the engine whether the task is still open.
 */
package com.valdador.pwfl.util.extension.P0076.proces.faktur.validator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.valdador.pwfl.ContextTest;
import com.valdador.pwfl.workflow.activity.Activity;
import com.valdador.pwfl.workflow.activity.ActivityFinder;
import com.valdador.pwfl.workflow.activity.ActivityService;
import com.valdador.pwfl.workflow.process.ProcessService;
import com.valdador.pwfl.workflow.process.util.ProcessBuilderDefinition;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.junit.Before;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.context.WebApplicationContext;

/**
 * An invoice process (st_faktury) at its first user task; accepting it (POST /api/form/accept) runs the validators
 * configured for that task in pm_activity_classes.
 */
@Transactional
public abstract class InvoiceValidatorTestSupport extends ContextTest {

    @Autowired
    private WebApplicationContext context;

    @Autowired
    private DataSource dataSource;

    @Autowired
    private ActivityService activityService;

    @Autowired
    private ActivityFinder activityFinder;

    @Autowired
    protected ProcessService processService;

    protected JdbcTemplate jdbc;

    protected String processId;

    private MockMvc mvc;

    /**
     * One session serves the whole test and carries username admin, so every post acts as that
     * user.
     */
    private final MockHttpSession session = new MockHttpSession();

    private Activity task;

    /**
     * The process opens on one activity, which is completed here as admin. The next opened
     * activity becomes task, the one the configured validators are tied to.
     */
    @Before
    public void startInvoice() {
        jdbc = new JdbcTemplate(dataSource);
        mvc = MockMvcBuilders.webAppContextSetup(context).build();
        session.setAttribute("username", "admin");
        processId = startInvoice(new HashMap<>());
        activityService.complete(processId, activityFinder.findOpenedActivities(processId).get(0).getActivityId(), "admin");
        task = activityFinder.findOpenedActivities(processId).get(0);
    }

    /**
     * Tests also call this to start a second invoice, such as an earlier duplicate. That process
     * is only created, not advanced.
     */
    protected String startInvoice(Map<String, Object> variables) {
        return processService.createProcess(new ProcessBuilderDefinition("st_faktury", "admin", null, "stelmet_fakt", variables));
    }

    /**
     * Rows are keyed by the task's activity definition, so only accepting this task runs the
     * validator. The varargs array is bound as a single value for the parameters column; with no
     * parameters it is an empty array.
     */
    protected void configure(Class<?> validator, String... parameters) {
        jdbc.update("insert into pm_activity_classes (processdefid, activitydefid, kind, classname, parameters)"
                + " values ('st_faktury', ?, 'VALIDATOR', ?, ?)", task.getActivityDefinitionId(), validator.getName(), parameters);
    }

    /** Accepts the task with the given variables (id, value, id, value...). */
    protected JsonNode accept(String... variables) throws Exception {
        return acceptAs("accept", variables);
    }

    /**
     * Variables must come in id and value pairs; an odd count throws on the missing value. The
     * servlet path /api lets the mock request reach the API mapping. The status is expected to be
     * 200 even for a refusal, because the outcome is carried in the JSON success flag.
     */
    protected JsonNode acceptAs(String actionName, String... variables) throws Exception {
        MockHttpServletRequestBuilder request = post("/api/form/accept").servletPath("/api").session(session)
                .param("processId", processId).param("activityId", task.getActivityId()).param("actionName", actionName)
                .param("#processDefId", "st_faktury");
        for (int i = 0; i < variables.length; i += 2) {
            request.param(variables[i], variables[i + 1]);
        }
        return new ObjectMapper().readTree(mvc.perform(request).andExpect(status().isOk()).andReturn().getResponse()
                .getContentAsString(StandardCharsets.UTF_8));
    }

    /** Asserts that the form was refused and the task is still open. */
    protected JsonNode refused(JsonNode result) {
        assertFalse(result.toString(), result.get("success").asBoolean());
        assertTrue(isOpen());
        return result;
    }

    /** The messages of a refused form. */
    protected List<String> messages(JsonNode result) {
        List<String> messages = new ArrayList<>();
        // This goes through refused first, so reading the messages also asserts that the form was
        // refused.
        refused(result).get("messages").forEach(message -> messages.add(message.asText()));
        return messages;
    }

    /** Asserts that one confirmation was asked and the task is still open; that confirmation. */
    protected JsonNode asked(JsonNode result) {
        assertTrue(result.toString(), result.get("success").asBoolean());
        assertEquals(result.toString(), 1, result.get("confirmations").size());
        assertTrue(isOpen());
        return result.get("confirmations").get(0);
    }

    /** Asserts that the task was accepted without a question and completed. */
    protected void accepted(JsonNode result) {
        assertTrue(result.toString(), result.get("success").asBoolean());
        assertEquals(result.toString(), 0, result.get("confirmations").size());
        assertFalse(isOpen());
    }

    /**
     * Matches by activity id, so other opened activities of the same process do not count.
     */
    private boolean isOpen() {
        return activityFinder.findOpenedActivities(processId).stream().anyMatch(a -> a.getActivityId().equals(task.getActivityId()));
    }
}
