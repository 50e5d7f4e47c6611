/*
 * Creates a process, fills its first open activity with a document number and completes it. It
 * then asks ShowDetailHistory for that finished activity and checks that the history page receives
 * the activity definition id, the package id and a Form carrying the activity name and the
 * completed values.
 */
package com.talrarex.struts.action;

import static org.junit.Assert.assertEquals;

import com.valdador.pwfl.workflow.activity.ActivityFinder;
import com.valdador.pwfl.workflow.activity.ActivityService;
import com.valdador.pwfl.workflow.form.Form;
import com.valdador.pwfl.workflow.process.ProcessService;
import com.valdador.pwfl.workflow.process.util.ProcessBuilderDefinition;

import java.util.Collections;
import java.util.HashMap;

import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mock.web.MockHttpServletRequest;

public class ShowDetailHistoryActionTest extends ArchiveTestSupport {

    @Autowired
    private ProcessService processService;

    @Autowired
    private ActivityService activityService;

    @Autowired
    private ActivityFinder activityFinder;

    @Test
    public void showsTheFinishedActivityWithTheValuesItWasCompletedWith() throws Exception {
        // The package id given here is what the "packageId" request attribute must echo later.
        String processId = processService.createProcess(new ProcessBuilderDefinition("etykiety", "admin", null, "stelmet_etykiety", new HashMap<>()));
        // Takes the first open activity of the new process. The history lookup later uses this
        // activity id together with the process id.
        String activityId = activityFinder.findOpenedActivities(processId).get(0).getActivityId();
        // The context is set before completing, so "ET9" is stored with the completed activity and
        // must reappear in the form's variables.
        activityService.setActivityContext(processId, activityId, Collections.singletonMap("numer_dokumentu", "ET9"));
        activityService.complete(processId, activityId, "admin");

        MockHttpServletRequest request = request("/ShowDetailHistory.do", "admin");
        request.setParameter("histActivityId", activityId);
        request.setParameter("ProcessId", processId);
        assertEquals("/WEB-INF/jsp/taskHistory.jsp", perform(request).getForwardedUrl());
        assertEquals("dane_etykiet", request.getAttribute("activityDefId"));
        assertEquals("stelmet_etykiety", request.getAttribute("packageId"));
        Form form = (Form) request.getAttribute("valdadorForm");
        assertEquals("Dane etykiet", form.getActivityName());
        assertEquals("ET9", form.getVariables().get("numer_dokumentu"));
    }
}
