/*
 * Calls the RozpoczecieProcesu tool step directly, with transaction, process id and activity id
 * parameters, and checks that the variables of a new box_umowy process are unchanged afterwards.
 */
package com.valdador.util.extension.P0076.procesumow.umowy;

import static org.junit.Assert.assertEquals;

import com.valdador.pwfl.ContextTest;
import com.valdador.pwfl.workflow.activity.ActivityFinder;
import com.valdador.pwfl.workflow.process.ProcessService;
import com.valdador.pwfl.workflow.process.util.ProcessBuilderDefinition;

import java.util.Collections;
import java.util.Map;

import org.enhydra.shark.api.internal.toolagent.AppParameter;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.annotation.Transactional;

@Transactional
public class RozpoczecieProcesuTest extends ContextTest {

    @Autowired
    private ProcessService processService;

    @Autowired
    private ActivityFinder activityFinder;

    @Test
    public void startingAContractProcessLeavesItsVariables() {
        // Unlike the other contract tests, the fourth constructor argument is set here;
        // numer_umowy is the only variable given.
        String processId = processService.createProcess(new ProcessBuilderDefinition("box_umowy", "admin", null, "stelmet_umowy",
                Collections.singletonMap("numer_umowy", "U/1/2024")));
        // The first open activity of the new process is the activity the step is run for.
        String activityId = activityFinder.findOpenedActivities(processId).get(0).getActivityId();
        // This snapshot is taken before the call; equality afterwards means no variable was added,
        // removed or changed.
        Map<String, Object> before = processService.getProcessContext(processId);

        // The transaction parameter carries a null value.
        RozpoczecieProcesu.execute(new AppParameter("transaction", null), new AppParameter("processId", processId),
                new AppParameter("activityId", activityId));

        assertEquals(before, processService.getProcessContext(processId));
        // This guards against a vacuous pass by confirming the snapshot really holds the variable
        // set at creation.
        assertEquals("U/1/2024", before.get("numer_umowy"));
    }
}
