/*
 * Posts task-creation requests to the getCreateNewTaksState servlet, with the whole request as one
 * JSON form parameter, and checks the subproject, task and permission rows it writes. setUp starts
 * a "kp" process with opis_dokumentu set, takes its first opened activity and fills the shared
 * request map. Each test then adjusts the map, calls send and queries the pm_mpp tables with a
 * JdbcTemplate on the same DataSource. The class-level @Transactional rolls the writes back after
 * each test.
 */
package com.valdador.pwfl.servlet.extension.P0076.proces.pocztap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.valdador.pwfl.ContextTest;
import com.valdador.pwfl.util.FinderFactory;
import com.valdador.pwfl.workflow.process.ProcessService;
import com.valdador.pwfl.workflow.process.util.ProcessBuilderDefinition;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.sql.DataSource;

import org.junit.Before;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.context.WebApplicationContext;

@Transactional
public class CreateNewTaskTest extends ContextTest {

    private static final String PATH = "/custom/servlet/getCreateNewTaksState";

    @Autowired
    private WebApplicationContext context;

    @Autowired
    private ProcessService processService;

    @Autowired
    private DataSource dataSource;

    private MockMvc mvc;

    /**
     * JUnit creates a new instance for every test, so the session and request map start empty each
     * time and setUp fills them again.
     */
    private final MockHttpSession session = new MockHttpSession();

    private final Map<String, Object> request = new HashMap<>();

    @Before
    public void setUp() {
        mvc = MockMvcBuilders.webAppContextSetup(context).build();
        session.setAttribute("username", "admin");
        // opis_dokumentu is the process variable whose value the subproject mapping copies into a
        // project index, which the first test reads back.
        String processId = processService.createProcess(new ProcessBuilderDefinition("kp", "admin", null, "stelmet_pp",
                Collections.singletonMap("opis_dokumentu", "Faktura korygująca")));
        request.put("processId", processId);
        // get(0) throws if the new process has no opened activity, so that is a precondition of
        // every test.
        request.put("activityId", FinderFactory.getActivityFinder().findOpenedActivities(processId).get(0).getActivityId());
        // nanoTime keeps the subproject name unique, since the tests look the project up by name.
        request.put("subprojectName", "Pismo " + System.nanoTime());
        request.put("subprojectType", "KZP");
        request.put("subprojectDescription", "Pismo przychodzące");
        // Maps process variable opis_dokumentu to project index symbol opisdokumentu.
        request.put("subprojectMappings", "{\"opis_dokumentu\":\"opisdokumentu\"}");
        request.put("taskName", "Zapoznaj się");
        request.put("taskDescription", "Przeczytaj pismo");
        request.put("creator", "admin");
        // executors is a semicolon-separated list of logins; the second test posts "admin;admin".
        request.put("executors", "admin");
    }

    private String send() throws Exception {
        // The whole map is serialised into the jSon form parameter.
        return mvc.perform(post(PATH).servletPath(PATH).session(session).param("jSon", new ObjectMapper().writeValueAsString(request)))
                .andReturn().getResponse().getContentAsString();
    }

    @Test
    public void withoutACaseTheSubprojectIsCreatedWithTheTaskDueOnThePlannedEndDate() throws Exception {
        // Given as yyyy-MM-dd; the task's plannedenddate cast to a date reads back as 2031-03-15.
        request.put("plannedEndDate", "2031-03-15");

        Map<String, String> expected = new HashMap<>();
        // With no case the servlet answers projectCreatedForCaseID "0" and projectCreated "true",
        // both as strings.
        expected.put("projectCreatedForCaseID", "0");
        expected.put("projectCreated", "true");
        assertEquals(expected, new ObjectMapper().readValue(send(), Map.class));

        JdbcTemplate jdbc = new JdbcTemplate(dataSource);
        Map<String, Object> project = jdbc.queryForMap("select p.id, p.parent_project, p.status, i.value from pm_mpp_project p "
                + "join pm_mpp_project_index i on i.project_id = p.id where p.name = ? and i.symbol = 'opisdokumentu'",
                request.get("subprojectName"));
        // A null parent_project means the subproject is created at the top level.
        assertNull(project.get("parent_project"));
        assertEquals("ACTIVE", project.get("status"));
        assertEquals("Faktura korygująca", project.get("value"));
        Map<String, Object> task = jdbc.queryForMap("select executor_id, description, cast(plannedenddate as date) as due from pm_mpp_task "
                + "where parent_project = ?", project.get("id"));
        // The executor login admin appears here as user id 1, the same id the permission counts of
        // the next test use.
        assertEquals(1L, task.get("executor_id"));
        assertEquals("Przeczytaj pismo", task.get("description"));
        assertEquals(java.sql.Date.valueOf("2031-03-15"), task.get("due"));
    }

    @Test
    public void aSubprojectOfTheSameNameGetsAnActiveTaskForItsFirstExecutorAndTheCreatorItsPermissions() throws Exception {
        // The first send creates the subproject; the second, with the same name, must add task
        // "Odpowiedz" to that project, since queryForObject below throws if two projects carry the
        // name.
        send();
        request.put("taskName", "Odpowiedz");
        request.put("executors", "admin;admin");

        send();

        JdbcTemplate jdbc = new JdbcTemplate(dataSource);
        Long projectId = jdbc.queryForObject("select id from pm_mpp_project where name = ?", Long.class, request.get("subprojectName"));
        Map<String, Object> task = jdbc.queryForMap("select id, executor_id, status from pm_mpp_task where parent_project = ? and name = 'Odpowiedz'",
                projectId);
        assertEquals(1L, task.get("executor_id"));
        assertEquals("ACTIVE", task.get("status"));
        // The creator is expected to hold six permission rows on the project and six on the new
        // task.
        assertEquals(6, (int) jdbc.queryForObject("select count(*) from pm_mpp_permission where project_id = ? and user_id = 1",
                Integer.class, projectId));
        assertEquals(6, (int) jdbc.queryForObject("select count(*) from pm_mpp_permission where task_id = ? and user_id = 1",
                Integer.class, task.get("id")));
    }

    @Test
    public void theSubprojectAndItsTaskAreCreatedByTheLoggedInUserWhateverCreatorIsPosted() throws Exception {
        // The posted creator differs from the session user; both creator columns are expected to
        // hold the session user admin.
        request.put("creator", "kp_odb1");

        send();

        JdbcTemplate jdbc = new JdbcTemplate(dataSource);
        Map<String, Object> project = jdbc.queryForMap("select id, creator from pm_mpp_project where name = ?", request.get("subprojectName"));
        assertEquals("admin", project.get("creator"));
        assertEquals("admin", jdbc.queryForObject("select creator from pm_mpp_task where parent_project = ?", String.class, project.get("id")));
    }
}
