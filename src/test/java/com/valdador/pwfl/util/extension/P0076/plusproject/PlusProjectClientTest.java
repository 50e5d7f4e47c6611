/*
 * Runs the client's two entry points, the process tool agent call and a scheduled job, against a
 * local PlusProjectServer started on port 0, then reads the created project, its index values and
 * tasks back from the database. HTTPLink in the engine properties is pointed at that server before
 * each test and restored after it, so client calls in between reach it. The class is
 * transactional, so with Spring's test support each test's rows are rolled back afterwards.
 */
package com.valdador.pwfl.util.extension.P0076.plusproject;

import static org.junit.Assert.assertEquals;

import com.talrarex.util.scheduledTasks.ScheduledTasksRunner;
import com.valdador.plusprojectbridge.server.PlusProjectServer;
import com.valdador.pwfl.ContextTest;
import com.valdador.pwfl.workflow.process.ProcessService;
import com.valdador.pwfl.workflow.process.util.ProcessBuilderDefinition;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.sql.DataSource;

import org.enhydra.shark.Shark;
import org.enhydra.shark.api.internal.toolagent.AppParameter;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.transaction.annotation.Transactional;

/** The REST client's jobs against the project-management server stand-in on a free local port. */
@Transactional
public class PlusProjectClientTest extends ContextTest {

    @Autowired
    private ProcessService processService;

    @Autowired
    private ScheduledTasksRunner scheduledTasksRunner;

    @Autowired
    private DataSource dataSource;

    /**
     * JUnit creates one instance per test method, so each test gets its own server.
     */
    private final PlusProjectServer server = new PlusProjectServer();

    private final Properties properties = Shark.getInstance().getProperties();

    private String httpLink;

    /**
     * Saves the current HTTPLink before replacing it; start(0) returns the port actually bound,
     * which goes into the URL.
     */
    @Before
    public void startServer() throws Exception {
        httpLink = properties.getProperty("HTTPLink");
        properties.setProperty("HTTPLink", "http://localhost:" + server.start(0));
    }

    /**
     * Stops the server and puts the saved HTTPLink back so later tests use the configured address.
     */
    @After
    public void stopServer() {
        server.destroy();
        properties.setProperty("HTTPLink", httpLink);
    }

    @Test
    public void theAutomaticTaskCreatesAnActiveProjectWithTheMappedIndexAndATaskPerExecutor() throws Exception {
        // nanoTime keeps the name unique, so queryForMap below finds exactly this project.
        String name = "Sprawa " + System.nanoTime();
        String processId = processService.createProcess(new ProcessBuilderDefinition("kp", "admin", null, "stelmet_pp",
                Collections.singletonMap("opis_dokumentu", "Reklamacja dostawy")));

        // mappings copies process variable opis_dokumentu into index symbol opis, and executors
        // names the users that each get a task called taskName.
        PlusWorkflowToPlusProjectAutomaticTask.execute(new AppParameter("projectTypeId", 1L),
                new AppParameter("customProjectName", name), new AppParameter("processId", processId),
                new AppParameter("mappings", "{\"opis_dokumentu\":\"opis\"}"), new AppParameter("taskName", "Rozpatrz"),
                new AppParameter("executors", "admin"));

        JdbcTemplate jdbc = new JdbcTemplate(dataSource);
        Map<String, Object> project = jdbc.queryForMap("select id, type_id, creator, status from pm_mpp_project where name = ?", name);
        assertEquals(1L, project.get("type_id"));
        assertEquals("admin", project.get("creator"));
        assertEquals("ACTIVE", project.get("status"));
        assertEquals("Reklamacja dostawy", jdbc.queryForObject(
                "select value from pm_mpp_project_index where project_id = ? and symbol = 'opis'", String.class, project.get("id")));
        // The single executor admin is expected as executor id 1.
        assertEquals(Collections.singletonList(1L), jdbc.queryForList(
                "select executor_id from pm_mpp_task where parent_project = ? and name = 'Rozpatrz'", Long.class, project.get("id")));
    }

    @Test
    public void theScheduledTestTaskCreatesProjectAaaWithItsIndexesAndATaskForAdmin() {
        JdbcTemplate jdbc = new JdbcTemplate(dataSource);
        // Highest existing project id, or 0 on an empty table, so the lookup below ignores older
        // projects also named aaa.
        long lastProjectId = jdbc.queryForObject("select coalesce(max(id), 0) from pm_mpp_project", Long.class);
        // next_run now() makes the test method of PlusProjectTest due on the following runner
        // pass.
        jdbc.update("insert into pm_scheduled_tasks (name, class_name, method_name, next_run) values (?, ?, 'test', now())",
                "plusproject test", PlusProjectTest.class.getName());

        scheduledTasksRunner.runDueTasks();

        Long projectId = jdbc.queryForObject("select id from pm_mpp_project where name = 'aaa' and id > ?", Long.class, lastProjectId);
        Map<String, Object> indexes = new HashMap<>();
        // Collects every index of the project so the whole set is compared at once; values are
        // read as text, hence 123 and 1.23 as strings.
        jdbc.query("select symbol, value from pm_mpp_project_index where project_id = ?",
                rs -> { indexes.put(rs.getString("symbol"), rs.getString("value")); }, projectId);
        Map<String, Object> expected = new HashMap<>();
        expected.put("tekst", "tekst");
        expected.put("calk", "123");
        expected.put("zm", "1.23");
        assertEquals(expected, indexes);
        assertEquals(1L, (long) jdbc.queryForObject("select executor_id from pm_mpp_task where parent_project = ? and name = 'nowe zadanie1'",
                Long.class, projectId));
    }
}
