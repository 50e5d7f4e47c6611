/*
 * Builds a user odchodzacy who holds the printing role of the etykiety process through a position
 * and who also substitutes another user. A label process is then run so that one of its tasks is
 * open for that role. Through the deactivation API the test lists the user's tasks and posts a
 * deactivation that hands dane_etykiet to nastepca. The open task, later instances of it and the
 * substitution must then belong to nastepca, and the user must be inactive. The test also checks
 * the redirection listing, the empty task user lookup without a password field, and reactivation,
 * all inside one rolled-back transaction.
 */
package com.valdador.pwfl.web.controller.api.administration.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.valdador.pwfl.ContextTest;
import com.valdador.pwfl.administration.structure.Position;
import com.valdador.pwfl.administration.structure.Role;
import com.valdador.pwfl.administration.substitution.Substitution;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.workflow.activity.Activity;
import com.valdador.pwfl.workflow.activity.ActivityFinder;
import com.valdador.pwfl.workflow.activity.ActivityService;
import com.valdador.pwfl.workflow.process.ProcessService;
import com.valdador.pwfl.workflow.process.util.ProcessBuilderDefinition;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.context.WebApplicationContext;

@Transactional
public class UserDeactivationControllerTest extends ContextTest {

    @Autowired
    private WebApplicationContext context;

    @Autowired
    private SessionFactory sessionFactory;

    @Autowired
    private ProcessService processService;

    @Autowired
    private ActivityService activityService;

    @Autowired
    private ActivityFinder activityFinder;

    /**
     * Saves through the current Hibernate session, so the user exists only within the test's
     * transaction. The fixed object ids must not collide with users already in the database.
     */
    private User user(long id, String name, Position position) {
        User user = new User();
        user.setObjectId(id);
        user.setUserName(name);
        if (position != null) {
            user.getPositions().add(position);
        }
        sessionFactory.getCurrentSession().save(user);
        return user;
    }

    /** A label process whose open task "dane_etykiet" belongs to the holders of the printing role. */
    private String labelProcess() {
        String processId = processService.createProcess(
                new ProcessBuilderDefinition("etykiety", "admin", null, "stelmet_etykiety", new HashMap<>()));
        // Completing the first opened activity as admin moves the process on to the role task.
        activityService.complete(processId, activityFinder.findOpenedActivities(processId).get(0).getActivityId(), "admin");
        return processId;
    }

    /**
     * Every call carries the shared session and passes odchodzacy under the given parameter name,
     * because the endpoints name that parameter differently.
     */
    private static JsonNode json(MockMvc mvc, MockHttpSession session, String path, String userParameter) throws Exception {
        return new ObjectMapper().readTree(mvc.perform(get("/api/userdeactivation/" + path).servletPath("/api").session(session)
                .param(userParameter, "odchodzacy")).andExpect(status().isOk()).andReturn().getResponse().getContentAsString());
    }

    /**
     * Flattens the process, participant and activity levels of the tree into one list of activity
     * nodes, in tree order.
     */
    private static List<JsonNode> activities(JsonNode processes) {
        List<JsonNode> activities = new ArrayList<>();
        processes.forEach(process -> process.get("children").forEach(participant -> participant.get("children").forEach(activities::add)));
        return activities;
    }

    @Test
    public void deactivationMovesOpenAndFutureTasksAndSubstitutionsToTheChosenUsers() throws Exception {
        Session session = sessionFactory.getCurrentSession();
        Role role = new Role();
        // The role id joins the package and process definition used in labelProcess with the
        // participant id posted later, separated by colons.
        role.setRoleId("stelmet_etykiety:etykiety:drukujacy_etykiety");
        session.save(role);
        Position position = new Position();
        position.getRoles().add(role);
        session.save(position);
        User leaving = user(9501L, "odchodzacy", position);
        User successor = user(9502L, "nastepca", null);
        // The leaving user is the substitute here, so the deactivation must move this substitution
        // to nastepca.
        Substitution substitution = new Substitution();
        substitution.setSubstituted(user(9503L, "zastepowany", null));
        substitution.setSubstitute(leaving);
        session.save(substitution);
        String processId = labelProcess();
        MockMvc mvc = MockMvcBuilders.webAppContextSetup(context).build();
        MockHttpSession httpSession = new MockHttpSession();
        // Every request below shares this session, which carries admin under username.
        httpSession.setAttribute("username", "admin");

        List<JsonNode> assigned = activities(json(mvc, httpSession, "processTypes", "userName"));
        // Only activities flagged as assigned are kept, and exactly the one dane_etykiet task
        // should remain.
        assigned.removeIf(activity -> !activity.get("assigned").asBoolean());
        assertEquals(1, assigned.size());
        assertEquals("dane_etykiet", assigned.get(0).get("activityDefId").asText());

        // The posted tree mirrors the listing as process, participant and activity, and each
        // activity's assignments name the user it goes to.
        String deactivation = "{\"userName\":\"odchodzacy\",\"delegationUser\":\"nastepca\",\"processes\":[{\"processDefId\":\"etykiety\","
                + "\"name\":\"Etykiety\",\"children\":[{\"id\":\"drukujacy_etykiety\",\"name\":\"Drukujacy\",\"children\":"
                + "[{\"activityDefId\":\"dane_etykiet\",\"name\":\"Dane\",\"assignments\":[\"nastepca\"]}]}]}]}";
        mvc.perform(post("/api/userdeactivation/deactivate").servletPath("/api").session(httpSession)
                .contentType(MediaType.APPLICATION_JSON).content(deactivation)).andExpect(status().isOk());
        // Flush writes pending changes and clear drops cached entities, so the gets below reload
        // what the controller stored instead of the objects built here.
        session.flush();
        session.clear();

        assertTrue(activityFinder.findActivitiesAssignedToUserFromProcess("odchodzacy", processId).isEmpty());
        Activity moved = activityFinder.findActivitiesAssignedToUserFromProcess("nastepca", processId).get(0);
        assertEquals("dane_etykiet", moved.getActivityDefinitionId());
        assertEquals("nastepca", session.get(Substitution.class, substitution.getId()).getSubstitute().getUserName());
        assertFalse(session.get(User.class, 9501L).isActive());
        // A process started after the deactivation checks that future tasks also go to nastepca
        // and never to odchodzacy.
        String next = labelProcess();
        assertEquals(1, activityFinder.findActivitiesAssignedToUserFromProcess("nastepca", next).size());
        assertTrue(activityFinder.findActivitiesAssignedToUserFromProcess("odchodzacy", next).isEmpty());

        List<JsonNode> redirected = activities(json(mvc, httpSession, "deactivate/processes", "userName"));
        // Activities with an empty assignments array were not redirected and are dropped.
        redirected.removeIf(activity -> activity.get("assignments").size() == 0);
        assertEquals(1, redirected.size());
        assertEquals("dane_etykiet", redirected.get(0).get("activityDefId").asText());
        assertEquals("nastepca", redirected.get(0).get("assignments").get(0).asText());
        // This endpoint takes the user as userToDeactivate and returns a list whose first entry
        // must be admin and must not carry a password field.
        JsonNode emptyTaskUser = json(mvc, httpSession, "emptyTaskUser", "userToDeactivate").get(0);
        assertEquals("admin", emptyTaskUser.get("userName").asText());
        assertFalse(emptyTaskUser.has("password"));
        // The response status is not checked; only the resulting active flag is.
        mvc.perform(get("/api/userdeactivation/activate").servletPath("/api").session(httpSession).param("userName", "odchodzacy"));
        assertTrue(session.get(User.class, 9501L).isActive());
    }
}
