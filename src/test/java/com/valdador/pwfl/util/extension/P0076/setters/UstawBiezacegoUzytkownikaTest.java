/*
 * Registers UstawBiezacegoUzytkownika as a SETTER on activity rejestracja_koresponden of process
 * definition kp, with two variable names as parameters. It then creates a kp process and accepts
 * its first open task as a newly inserted user. The process context must then hold that user's
 * login under the first name, and first plus last name under the second.
 */
package com.valdador.pwfl.util.extension.P0076.setters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.valdador.pwfl.ContextTest;
import com.valdador.pwfl.form.service.FormService;
import com.valdador.pwfl.form.util.object.ActivityAcceptance;
import com.valdador.pwfl.workflow.activity.ActivityFinder;
import com.valdador.pwfl.workflow.process.ProcessService;
import com.valdador.pwfl.workflow.process.util.ProcessBuilderDefinition;

import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.sql.DataSource;

import org.junit.After;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;

public class UstawBiezacegoUzytkownikaTest extends ContextTest {

    @Autowired
    private FormService formService;

    @Autowired
    private ProcessService processService;

    @Autowired
    private ActivityFinder activityFinder;

    @Autowired
    private DataSource dataSource;

    @After
    public void tearDown() {
        // Runs after every test, including a failed one, so the setter is not left attached to the
        // kp activity for later tests.
        new JdbcTemplate(dataSource).update("delete from pm_activity_classes where classname = ?", UstawBiezacegoUzytkownika.class.getName());
    }

    @Test
    public void acceptingTheTaskRecordsTheLoginAndTheFullNameOfTheAcceptingUser() throws Exception {
        JdbcTemplate jdbc = new JdbcTemplate(dataSource);
        // nanoTime makes the login unique, so repeated runs do not clash in usertable.
        String userName = "rej" + System.nanoTime();
        // objectid is one more than the current maximum, or 1 on an empty table, computed in the
        // same statement as the insert.
        jdbc.update("insert into usertable (objectid, userid, firstname, lastname) select coalesce(max(objectid), 0) + 1, ?, 'Jan', 'Nowak'"
                + " from usertable", userName);
        jdbc.update("insert into pm_activity_classes (processdefid, activitydefid, kind, classname, parameters)"
                + " values ('kp', 'rejestracja_koresponden', 'SETTER', ?, ?)", UstawBiezacegoUzytkownika.class.getName(),
                new String[] {"osoba_rejestrujaca_logi", "osoba_rejestrujaca"});
        String processId = processService.createProcess(new ProcessBuilderDefinition("kp", "admin", null, "stelmet_pp", new HashMap<>()));
        // The assertions rely on the first opened activity being the one the setter is registered
        // on.
        String activityId = activityFinder.findOpenedActivities(processId).get(0).getActivityId();

        ActivityAcceptance acceptance = new ActivityAcceptance();
        formService.accept(acceptance, processId, activityId, "accept", userName, null, Collections.emptyMap(), false, Locale.getDefault(),
                null, Collections.emptySet());

        assertTrue(acceptance.isSuccess());
        Map<String, Object> variables = processService.getProcessContext(processId);
        assertEquals(userName, variables.get("osoba_rejestrujaca_logi"));
        assertEquals("Jan Nowak", variables.get("osoba_rejestrujaca"));
    }
}
