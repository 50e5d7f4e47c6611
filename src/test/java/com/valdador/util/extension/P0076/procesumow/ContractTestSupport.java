/*
 * Base for contract tests that start box_umowy processes, find their open task and accept that
 * task's form through FormService. contract completes the first task of a new process, so later
 * accept calls act on the registration task. validator adds rows to pm_activity_classes for that
 * task, and those rows must exist before accept is called if they are to take part. The
 * class-level @Transactional puts each test's processes and rows in that test's transaction.
 */
package com.valdador.util.extension.P0076.procesumow;

import com.talrarex.struts.action.ArchiveTestSupport;
import com.valdador.pwfl.form.service.FormService;
import com.valdador.pwfl.form.util.object.ActivityAcceptance;
import com.valdador.pwfl.workflow.activity.ActivityFinder;
import com.valdador.pwfl.workflow.activity.ActivityService;
import com.valdador.pwfl.workflow.process.ProcessService;
import com.valdador.pwfl.workflow.process.util.ProcessBuilderDefinition;

import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.sql.DataSource;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.transaction.annotation.Transactional;

/** Contract processes (box_umowy) at their registration task, and the acceptance of that task's form. */
@Transactional
public abstract class ContractTestSupport extends ArchiveTestSupport {

    @Autowired
    protected DataSource dataSource;

    @Autowired
    protected ProcessService processService;

    @Autowired
    protected ActivityService activityService;

    @Autowired
    protected ActivityFinder activityFinder;

    @Autowired
    private FormService formService;

    /** A new contract with the given variables; the process waits at "rejestracja_umowy". */
    protected String contract(String... nameValues) {
        Map<String, Object> variables = new HashMap<>();
        // Arguments are read as name/value pairs, two at a time; an odd count makes the last name
        // read past the end of the array and throw.
        for (int i = 0; i < nameValues.length; i += 2) {
            variables.put(nameValues[i], nameValues[i + 1]);
        }
        String processId = processService.createProcess(new ProcessBuilderDefinition("box_umowy", "admin", null, null, variables));
        // A newly created process stops at a task before registration, and completing that task as
        // admin leaves it at "rejestracja_umowy".
        activityService.complete(processId, openedActivity(processId), "admin");
        return processId;
    }

    protected String openedActivity(String processId) {
        // Only the first open activity is used: with none open get(0) throws, and with several the
        // result depends on the order the finder returns.
        return activityFinder.findOpenedActivities(processId).get(0).getActivityId();
    }

    protected String openedActivityDefinition(String processId) {
        return activityFinder.findOpenedActivities(processId).get(0).getActivityDefinitionId();
    }

    /** A validator run on accepting "rejestracja_umowy", with its parameters (variable ids or literals). */
    protected void validator(Class<?> type, String... parameters) {
        new JdbcTemplate(dataSource).update("insert into pm_activity_classes (processdefid, activitydefid, kind, classname, parameters)"
                + " values ('box_umowy', 'rejestracja_umowy', 'VALIDATOR', ?, ?)", type.getName(), parameters);
    }

    /** Accepts the process's open task as admin with the posted variables. */
    protected ActivityAcceptance accept(String processId, String... nameValues) throws ReflectiveOperationException {
        Map<String, String[]> parameters = new HashMap<>();
        for (int i = 0; i < nameValues.length; i += 2) {
            // Each posted value is wrapped in a one-element array, the shape of a request
            // parameter map.
            parameters.put(nameValues[i], new String[] {nameValues[i + 1]});
        }
        ActivityAcceptance acceptance = new ActivityAcceptance();
        // formService.accept fills in the acceptance object instead of returning a result, which
        // is why the object is created first and returned afterwards.
        formService.accept(acceptance, processId, openedActivity(processId), "accept", "admin", null, parameters, false, Locale.getDefault(),
                null, Collections.emptySet());
        return acceptance;
    }
}
