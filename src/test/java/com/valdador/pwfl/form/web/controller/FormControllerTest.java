/*
 * Tests the form controller's save, accept, acceptPreview and validateComboBoxes endpoints over
 * MockMvc. Before each test, setup registers two validators and a setter for the "dane_etykiet"
 * task of the "etykiety" process as rows of pm_activity_classes, then starts a new process.
 * tearDown deletes every class row of that process, including ones a test adds, so they can't
 * reach other tests. Every request goes through call(), which adds the session user, process and
 * activity ids and requires HTTP 200. A refusal therefore appears as success=false in the JSON
 * body, not as an error status.
 */
package com.valdador.pwfl.form.web.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.valdador.pwfl.ContextTest;
import com.valdador.pwfl.workflow.activity.ActivityFinder;
import com.valdador.pwfl.workflow.activity.ActivityService;
import com.valdador.pwfl.workflow.process.ProcessService;
import com.valdador.pwfl.workflow.process.util.ProcessBuilderDefinition;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import javax.sql.DataSource;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.context.WebApplicationContext;

public class FormControllerTest extends ContextTest {

    /**
     * Package prefix for the validator class names; a simple class name is appended to it, and the
     * refusal test compares against the joined name.
     */
    private static final String VALIDATORS = "com.valdador.pwfl.util.extension.P0076.proces.etykiety.validator.";

    @Autowired
    private WebApplicationContext context;

    @Autowired
    private DataSource dataSource;

    @Autowired
    private ProcessService processService;

    @Autowired
    private ActivityService activityService;

    @Autowired
    private ActivityFinder activityFinder;

    private MockMvc mvc;

    private final MockHttpSession session = new MockHttpSession();

    private String processId;

    private String activityId;

    /** A label process at its "dane_etykiet" task, whose acceptance runs two validators and a setter. */
    @Before
    public void setUp() {
        mvc = MockMvcBuilders.webAppContextSetup(context).build();
        session.setAttribute("username", "admin");
        // The trailing arguments name the form variables each class reads, here the count of codes
        // to print.
        configure("VALIDATOR", VALIDATORS + "CheckPrintingBarcodes", "liczba_kodow_do_wydruko");
        configure("VALIDATOR", VALIDATORS + "CompareDocBarcodes", "pierwszy_dokument_w_seg", "ostatni_dokument_w_seg");
        configure("SETTER", "com.valdador.pwfl.util.extension.P0076.proces.faktur.setters.InvoiceTypeSetter", "typ_dokumentu_identyfik");
        processId = processService.createProcess(new ProcessBuilderDefinition("etykiety", "admin", null, "stelmet_etykiety", new HashMap<>()));
        activityId = activityFinder.findOpenedActivities(processId).get(0).getActivityId();
    }

    @After
    public void tearDown() {
        // Deleting by process definition clears both the rows added in setUp and the postal code
        // validator added by the confirmation test.
        new JdbcTemplate(dataSource).update("delete from pm_activity_classes where processdefid = 'etykiety'");
    }

    private void configure(String kind, String className, String... parameters) {
        new JdbcTemplate(dataSource).update("insert into pm_activity_classes (processdefid, activitydefid, kind, classname, parameters)"
                + " values ('etykiety', 'dane_etykiet', ?, ?, ?)", kind, className, parameters);
    }

    /**
     * Adds the session, processId and activityId to every request and demands status 200 before
     * parsing the body.
     */
    private JsonNode call(MockHttpServletRequestBuilder request) throws Exception {
        return new ObjectMapper().readTree(mvc.perform(request.servletPath("/api").session(session).param("processId", processId)
                .param("activityId", activityId)).andExpect(status().isOk()).andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8));
    }

    /**
     * Always sends a count of 2 with the two segment barcodes, so only the prefix comparison
     * varies between calls.
     */
    private JsonNode accept(String first, String last) throws Exception {
        return call(post("/api/form/accept").param("actionName", "accept").param("#processDefId", "etykiety")
                .param("liczba_kodow_do_wydruko", "2").param("pierwszy_dokument_w_seg", first).param("ostatni_dokument_w_seg", last));
    }

    @Test
    public void acceptanceIsBlockedByAFailingValidatorAndOtherwiseRunsTheSetterAndCompletesTheTask() throws Exception {
        // Save stores a variable in the task's own context without completing the task; the setter
        // later reads this value.
        assertTrue(call(post("/api/form/save").param("typ_dokumentu_identyfik", "FV")).get("success").asBoolean());
        assertEquals("FV", activityService.getActivityContext(processId, activityId).get("typ_dokumentu_identyfik"));

        // "ABC001" and "XYZ002" have different prefixes, so CompareDocBarcodes refuses. The
        // refusal has one message, names that validator in callbackValidators, and leaves the same
        // task open.
        JsonNode refused = accept("ABC001", "XYZ002");
        assertFalse(refused.get("success").asBoolean());
        assertEquals(1, refused.get("messages").size());
        assertTrue(refused.get("messages").get(0).asText().contains("Prefixy"));
        assertEquals(VALIDATORS + "CompareDocBarcodes", refused.get("callbackValidators").get(0).asText());
        assertEquals(activityId, activityFinder.findOpenedActivities(processId).get(0).getActivityId());

        // With a shared "ABC" prefix both validators pass. The setter then copies the saved "FV"
        // into identyfikator_typu_fakt, the count "2" is stored as a Long, and the task completes,
        // so no task stays open.
        assertTrue(accept("ABC001", "ABC005").get("success").asBoolean());
        Map<String, Object> variables = processService.getProcessContext(processId);
        assertEquals("FV", variables.get("identyfikator_typu_fakt"));
        assertEquals("ABC005", variables.get("ostatni_dokument_w_seg"));
        assertEquals(2L, variables.get("liczba_kodow_do_wydruko"));
        assertTrue(activityFinder.findOpenedActivities(processId).isEmpty());
    }

    @Test
    public void aConfirmationHoldsTheTaskUntilItsValidatorIsConfirmed() throws Exception {
        String postalCode = "com.valdador.pwfl.util.extension.P0076.proces.pocztaw.validator.PostalCodeValidator";
        // Added for this test only, and removed by tearDown with the other rows.
        configure("VALIDATOR", postalCode, "numer_dokumentu", "Polska");
        JsonNode asked = call(post("/api/form/accept").param("actionName", "accept").param("#processDefId", "etykiety")
                .param("liczba_kodow_do_wydruko", "1").param("pierwszy_dokument_w_seg", "ABC1").param("ostatni_dokument_w_seg", "ABC1")
                .param("numer_dokumentu", "60123"));
        // A confirmation does not make acceptance fail: success stays true, but the validator is
        // listed under confirmations and the task stays open.
        assertTrue(asked.get("success").asBoolean());
        assertEquals(postalCode, asked.get("confirmations").get(0).get("validator").asText());
        assertEquals(activityId, activityFinder.findOpenedActivities(processId).get(0).getActivityId());

        // Sending the validator's class name in the "#confirmedValidators" JSON array counts as
        // the confirmation, so the same acceptance now completes the task.
        assertTrue(call(post("/api/form/accept").param("actionName", "accept").param("#processDefId", "etykiety")
                .param("liczba_kodow_do_wydruko", "1").param("pierwszy_dokument_w_seg", "ABC1").param("ostatni_dokument_w_seg", "ABC1")
                .param("numer_dokumentu", "60123").param("#confirmedValidators", "[\"" + postalCode + "\"]")).get("success").asBoolean());
        assertTrue(activityFinder.findOpenedActivities(processId).isEmpty());
    }

    @Test
    public void previewValidatesTheGivenVariablesAndComboBoxesPassWithoutEnumerations() throws Exception {
        // "#contextMap" gives the count as 5, but the refusal reports the count as not above 0, so
        // the separate request parameter value 0 is the one validated.
        JsonNode preview = call(post("/api/form/acceptPreview").param("actionName", "accept").param("#xpdl", "").param("#processDefId", "etykiety")
                .param("#activityDefId", "dane_etykiet").param("liczba_kodow_do_wydruko", "0")
                .param("#contextMap", "{\"liczba_kodow_do_wydruko\":\"5\",\"pierwszy_dokument_w_seg\":\"ABC1\",\"ostatni_dokument_w_seg\":\"ABC2\"}"));
        assertFalse(preview.get("success").asBoolean());
        assertEquals("Liczba kodów do wydrukowania musi być większa od 0", preview.get("messages").get(0).asText());

        // No enumerations are configured for this task, so the combo box check passes with
        // checkForm set.
        assertTrue(call(post("/api/form/validateComboBoxes").param("checkForm", "true")).get("success").asBoolean());
    }
}
