/*
 * Tests the engine services directly, each test inside a transaction. The first test saves a role,
 * a position and a user in the current Hibernate session. It then drives an etykiety process
 * through three completions, checking that activity variables reach the process context and that
 * the next task is assigned through role, position and user. The second test checks that typed
 * variables keep their Java types and that processes are found by their index values.
 */
package com.valdador.pwfl.workflow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.valdador.pwfl.ContextTest;
import com.valdador.pwfl.administration.structure.Position;
import com.valdador.pwfl.administration.structure.Role;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.workflow.activity.Activity;
import com.valdador.pwfl.workflow.activity.ActivityFinder;
import com.valdador.pwfl.workflow.activity.ActivityService;
import com.valdador.pwfl.workflow.process.Process;
import com.valdador.pwfl.workflow.process.ProcessFinder;
import com.valdador.pwfl.workflow.process.ProcessService;
import com.valdador.pwfl.workflow.process.util.ProcessBuilderDefinition;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.annotation.Transactional;

@Transactional
public class ProcessEngineTest extends ContextTest {

    @Autowired
    private SessionFactory sessionFactory;

    @Autowired
    private ProcessService processService;

    @Autowired
    private ProcessFinder processFinder;

    @Autowired
    private ActivityService activityService;

    @Autowired
    private ActivityFinder activityFinder;

    @Test
    public void completedActivitiesHandTheirVariablesOnAndOpenTheNextForTheUsersOfItsRole() {
        Session session = sessionFactory.getCurrentSession();
        Role role = new Role();
        // The role id joins a package id, a process definition id and a participant id with
        // colons. The assignment check below passes only if the engine matches dane_etykiet's
        // performer against this id.
        role.setRoleId("stelmet_etykiety:etykiety:drukujacy_etykiety");
        session.save(role);
        Position position = new Position();
        position.getRoles().add(role);
        session.save(position);
        User printer = new User();
        printer.setObjectId(9101L);
        printer.setUserName("drukarz");
        printer.getPositions().add(position);
        session.save(printer);
        String processId = processService.createProcess(
                new ProcessBuilderDefinition("etykiety", "admin", null, "stelmet_etykiety", new HashMap<>()));
        Activity start = activityFinder.findOpenedActivities(processId).get(0);

        // The value is set on the activity only. The next assertion shows the process context
        // still holds the empty default until the activity completes.
        activityService.setActivityContext(processId, start.getActivityId(), Collections.singletonMap("numer_dokumentu", "ET000001"));
        assertEquals("", processService.getProcessContext(processId).get("numer_dokumentu"));
        // Completing the activity copies its variables into the process context and opens
        // dane_etykiet.
        activityService.complete(processId, start.getActivityId(), "admin");

        assertEquals("ET000001", processService.getProcessContext(processId).get("numer_dokumentu"));
        List<Activity> open = activityFinder.findOpenedActivities(processId);
        assertEquals(1, open.size());
        assertEquals("dane_etykiet", open.get(0).getActivityDefinitionId());
        // drukarz gets exactly the open activity only through the chain of role, position and user
        // saved above.
        assertEquals(open, activityFinder.findActivitiesAssignedToUserFromProcess("drukarz", processId));

        activityService.complete(processId, open.get(0).getActivityId(), "drukarz");
        // After drukarz completes dane_etykiet, the latest activity is pobierz_numer. The test
        // completes it by instance id and expects the process to be finished.
        Activity last = activityFinder.findLastActivity(processId);
        assertEquals("pobierz_numer", last.getActivityDefinitionId());
        activityService.complete(processId, last.getActivityId(), "admin");

        assertTrue(activityFinder.findOpenedActivities(processId).isEmpty());
        // Flushing and clearing the session makes getProcess read the state from the database
        // instead of an object cached in the session.
        session.flush();
        session.clear();
        assertEquals(Process.STATE_COMPLETED, processService.getProcess(processId).getState());
    }

    @Test
    public void variablesKeepTheirTypesAndTheProcessIsFoundByItsIndexes() {
        Map<String, Object> variables = new HashMap<>();
        variables.put("nr_barcode", "KP-INDEX-1");
        variables.put("licznik_utworzonych_zad", 3L);
        variables.put("dodaj_do_obserwowanych", true);
        // The package id is null, yet the last assertion finds the package for kp, so the engine
        // resolves the package from the definition id.
        String processId = processService.createProcess(new ProcessBuilderDefinition("kp", "admin", null, null, variables));

        Map<String, Object> context = processService.getProcessContext(processId);
        // The Long stays a Long and the Boolean stays a Boolean. Initiator is added from the user
        // who created the process.
        assertEquals(3L, context.get("licznik_utworzonych_zad"));
        assertEquals(true, context.get("dodaj_do_obserwowanych"));
        assertEquals("admin", context.get("Initiator"));
        assertEquals(Collections.singletonList(processId),
                processFinder.findProcessIdsByIndexes("kp", Collections.singletonMap("nr_barcode", "KP-INDEX-1")));
        // A search by a Long index value also finds the process; its definition is reachable
        // through getProcessDefinition.
        assertEquals("stelmet_pp", processFinder.findByIndexes("kp", Collections.singletonMap("licznik_utworzonych_zad", 3L),
                "processDefinition").get(0).getProcessDefinition().getPackageId());
    }
}
