/*
 * Support for correspondence process tests. Processes are created and moved along through the
 * engine services, and forms are accepted by calling FormService directly. Users, roles, groups,
 * activity classes and mail settings are written straight into the database with JDBC. start,
 * passTo and openActivityFor bring a process to the task under test, and accept drives it from
 * there. mailServer starts a server that is left running for the calling test.
 */
package com.valdador.pwfl.util.extension.P0076.proces.pocztap;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.talrarex.struts.action.ArchiveTestSupport;
import com.talrarex.util.SharkFunctions;
import com.valdador.pwfl.form.service.FormService;
import com.valdador.pwfl.form.util.object.ActivityAcceptance;
import com.valdador.pwfl.workflow.activity.ActivityFinder;
import com.valdador.pwfl.workflow.activity.ActivityOpener;
import com.valdador.pwfl.workflow.activity.ActivityService;
import com.valdador.pwfl.workflow.process.ProcessService;
import com.valdador.pwfl.workflow.process.util.ProcessBuilderDefinition;

import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.sql.DataSource;

import org.hibernate.SessionFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;

/** Correspondence processes as their forms start and accept them, with users, roles and a mail server for the tests. */
public abstract class CorrespondenceTestSupport extends ArchiveTestSupport {

    @Autowired
    protected DataSource dataSource;

    @Autowired
    protected ProcessService processService;

    @Autowired
    protected ActivityFinder activityFinder;

    @Autowired
    protected ActivityService activityService;

    @Autowired
    protected FormService formService;

    @Autowired
    private SessionFactory sessionFactory;

    /**
     * Each call returns a new template over the injected data source; the template holds no state
     * of its own.
     */
    protected JdbcTemplate jdbc() {
        return new JdbcTemplate(dataSource);
    }

    /**
     * Takes pairs of name and value. Each name must be a String or the cast fails, a repeated name
     * keeps its last value, and an odd count throws on the missing value.
     */
    protected static Map<String, Object> values(Object... nameValues) {
        Map<String, Object> values = new HashMap<>();
        for (int i = 0; i < nameValues.length; i += 2) {
            values.put((String) nameValues[i], nameValues[i + 1]);
        }
        return values;
    }

    /**
     * A process as its start form creates it, with the values, at its first task: the engine runs the automatic start step
     * once the creating transaction commits, which the test's transaction never does, so the step is completed here.
     */
    protected String start(String packageId, String processDefId, String user, Object... nameValues) {
        String processId = processService.createProcess(new ProcessBuilderDefinition(processDefId, user, null, packageId, values(nameValues)));
        // Only the first opened activity is completed, so the returned process stands one step
        // past its start.
        activityService.complete(processId, openedActivity(processId), null);
        return processId;
    }

    protected String startKp(Object... nameValues) {
        return start("stelmet_pp", "kp", "admin", nameValues);
    }

    protected String openedActivity(String processId) {
        return activityFinder.findOpenedActivities(processId).get(0).getActivityId();
    }

    /** Completes the process's tasks up to the task of the definition, the engine's steps included, and gives that task. */
    protected String passTo(String processId, String activityDefId) {
        // Each turn completes, as admin, whichever activity comes first among the opened ones. If
        // the process ends before reaching the definition, get(0) on the empty list throws.
        while (!activityFinder.findOpenedActivities(processId).get(0).getActivityDefinitionId().equals(activityDefId)) {
            activityService.complete(processId, openedActivity(processId), "admin");
        }
        return openedActivity(processId);
    }

    /** Opens one more activity of the definition in the process for the user, as the engine's loop over receivers does. */
    protected String openActivityFor(String processId, String activityDefId, String userName) {
        // The process is loaded with its processDefinition path so that its definition id can be
        // used to look up the activity's workflow definition.
        com.valdador.pwfl.workflow.process.Process process = processService.getProcess(processId, "processDefinition");
        com.valdador.pwfl.workflow.activity.Activity activity = ActivityOpener.open(sessionFactory.getCurrentSession(), process,
                SharkFunctions.getWorkflowProcessByDefId(process.getProcessDefinition().getProcessDefinitionId()).getActivity(activityDefId));
        ActivityOpener.assign(sessionFactory.getCurrentSession(), activity, userName);
        // Flushing writes the new activity and its assignment inside the current transaction, so
        // JDBC queries and finders later in the test see them.
        sessionFactory.getCurrentSession().flush();
        return activity.getActivityId();
    }

    protected long user(String login, String firstName, String lastName, String email) {
        // The next objectid is the table's maximum plus one, computed in the same insert; on an
        // empty table coalesce makes it 1.
        return jdbc().queryForObject("insert into usertable (objectid, userid, firstname, lastname, email) select coalesce(max(objectid), 0) + 1,"
                + " ?, ?, ?, ? from usertable returning objectid", Long.class, login, firstName, lastName, email);
    }

    /** The role ("package:process:participant") on a new position of the organizational unit, held by the users. */
    protected void role(String roleId, String orgUnit, long... userIds) {
        JdbcTemplate jdbc = jdbc();
        // Upserting on roleid makes a repeated roleId reuse one role row. Each call still adds a
        // new unit and a new position, so two calls give the same role two positions.
        Long role = jdbc.queryForObject("insert into pm_roles (roleid, rolename) values (?, ?) on conflict (roleid) do update"
                + " set rolename = excluded.rolename returning id", Long.class, roleId, roleId);
        Long unit = jdbc.queryForObject("insert into pm_orgunits (name) values (?) returning id", Long.class, orgUnit);
        Long position = jdbc.queryForObject("insert into pm_positions (name, orgunit) values (?, ?) returning id", Long.class, roleId, unit);
        jdbc.update("insert into pm_positionroles (positionid, roleid) values (?, ?)", position, role);
        for (long userId : userIds) {
            jdbc.update("insert into pm_userpositions (userid, positionid) values (?, ?)", userId, position);
        }
    }

    protected void group(String name, String description, long... userIds) {
        // The objectid returned by the group insert is the key that the groupuser rows point at.
        Long group = jdbc().queryForObject("insert into grouptable (groupid, description) values (?, ?) returning objectid", Long.class,
                name, description);
        for (long userId : userIds) {
            jdbc().update("insert into groupuser (groupid, userid) values (?, ?)", group, userId);
        }
    }

    /**
     * As in the invoice support, the parameters array is bound as one value. kind selects the sort
     * of class, for example VALIDATOR.
     */
    protected void configure(String processDefId, String activityDefId, String kind, Class<?> type, String... parameters) {
        jdbc().update("insert into pm_activity_classes (processdefid, activitydefid, kind, classname, parameters) values (?, ?, ?, ?, ?)",
                processDefId, activityDefId, kind, type.getName(), parameters);
    }

    /** Accepts the activity's form with the action as the user, posting the variables' values. */
    protected ActivityAcceptance accept(String processId, String activityId, String action, String user, String... nameValues)
            throws ReflectiveOperationException {
        // Each value becomes a one-element array, the shape of servlet request parameters; a
        // repeated name keeps its last value.
        Map<String, String[]> parameters = new HashMap<>();
        for (int i = 0; i < nameValues.length; i += 2) {
            parameters.put(nameValues[i], new String[] {nameValues[i + 1]});
        }
        ActivityAcceptance acceptance = new ActivityAcceptance();
        // The call fills in the acceptance object, which is then returned as the result.
        formService.accept(acceptance, processId, activityId, action, user, null, parameters, false, Locale.getDefault(), null,
                Collections.emptySet());
        return acceptance;
    }

    /** A local SMTP server that the system's mail settings point at. */
    protected GreenMail mailServer() {
        // A dynamic port avoids clashes with other servers. The three parameters below point the
        // workflow's SMTP handler at this port on localhost and give it a sender address.
        GreenMail greenMail = new GreenMail(ServerSetupTest.SMTP.dynamicPort());
        greenMail.start();
        parameter("DEFAULTMAILMESSAGEHANDLER_SMTPMAILSERVER", "localhost");
        parameter("DEFAULTMAILMESSAGEHANDLER_SMTPPORTNO", String.valueOf(greenMail.getSmtp().getPort()));
        parameter("DEFAULTMAILMESSAGEHANDLER_EMAIL", "workflow@localhost");
        return greenMail;
    }

    /**
     * Upserts on parameter_key, so a value already in pm_systemparameters is overwritten rather
     * than duplicated.
     */
    private void parameter(String key, String value) {
        jdbc().update("insert into pm_systemparameters (parameter_key, parameter_value) values (?, ?)"
                + " on conflict (parameter_key) do update set parameter_value = excluded.parameter_value", key, value);
    }
}
