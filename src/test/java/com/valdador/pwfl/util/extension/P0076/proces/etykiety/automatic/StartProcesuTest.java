package com.valdador.pwfl.util.extension.P0076.proces.etykiety.automatic;

import static org.junit.Assert.assertEquals;

import com.valdador.pwfl.ContextTest;
import com.valdador.pwfl.workflow.activity.ActivityFinder;
import com.valdador.pwfl.workflow.process.ProcessService;
import com.valdador.pwfl.workflow.process.util.ProcessBuilderDefinition;

import java.util.Calendar;
import java.util.HashMap;

import org.enhydra.shark.api.internal.toolagent.AppParameter;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.annotation.Transactional;

@Transactional
public class StartProcesuTest extends ContextTest {

    @Autowired
    private ProcessService processService;

    @Autowired
    private ActivityFinder activityFinder;

    @Test
    public void theLabelProcessGetsTheCurrentWeek() throws Exception {
        String processId = processService.createProcess(
                new ProcessBuilderDefinition("etykiety", "admin", null, "stelmet_etykiety", new HashMap<>()));
        String activityId = activityFinder.findOpenedActivities(processId).get(0).getActivityId();

        StartProcesu.execute(new AppParameter("activityId", activityId), new AppParameter("processId", processId));

        assertEquals(String.valueOf(Calendar.getInstance().get(Calendar.WEEK_OF_YEAR)),
                processService.getProcessContext(processId).get("tydzien"));
    }
}
