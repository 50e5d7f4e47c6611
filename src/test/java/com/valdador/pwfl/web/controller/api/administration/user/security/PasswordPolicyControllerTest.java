/*
 * Covers the password policy API: creating, reordering, updating and deleting profiles, and
 * assigning profiles to user groups and as the global profile. Requests go through MockMvc with
 * admin in the session. send posts JSON and asserts the expected status, while json reads a GET
 * response that may be empty. The first test is not transactional, so it suffixes its profile keys
 * with nanoTime, filters listings to the built-in keys plus its own, and deletes its profiles at
 * the end. The second test runs in a transaction that is rolled back.
 */
package com.valdador.pwfl.web.controller.api.administration.user.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.valdador.pwfl.ContextTest;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserGroup;
import com.valdador.pwfl.audit.AuditWrapper;

import java.util.ArrayList;
import java.util.List;

import org.hibernate.SessionFactory;
import org.junit.Before;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.MvcResult;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.context.WebApplicationContext;

public class PasswordPolicyControllerTest extends ContextTest {

    @Autowired
    private WebApplicationContext context;

    @Autowired
    private SessionFactory sessionFactory;

    private MockMvc mvc;

    /**
     * JUnit makes a new instance for each test, so each test gets a fresh session that setUp
     * fills.
     */
    private final MockHttpSession session = new MockHttpSession();

    @Before
    public void setUp() {
        mvc = MockMvcBuilders.webAppContextSetup(context).build();
        session.setAttribute("username", "admin");
    }

    private MvcResult send(String path, String json, int status) throws Exception {
        return mvc.perform(post("/api/password/policy/" + path).servletPath("/api").session(session)
                .contentType(MediaType.APPLICATION_JSON).content(json)).andExpect(status().is(status)).andReturn();
    }

    private JsonNode json(String path) throws Exception {
        String body = mvc.perform(get("/api/password/policy/" + path).servletPath("/api").session(session))
                .andExpect(status().isOk()).andReturn().getResponse().getContentAsString();
        // An empty body means no profile and is returned as null instead of failing to parse.
        return body.isEmpty() ? null : new ObjectMapper().readTree(body);
    }

    /** The built-in profiles' keys and those that end with the run's suffix, in the listed order. */
    private List<String> profileKeys(String run) throws Exception {
        List<String> keys = new ArrayList<>();
        json("profiles").forEach(profile -> keys.add(profile.get("profileKey").asText()));
        // Keys left by other runs are dropped, so only BASIC, MEDIUM, STRONG and this run's keys
        // remain, in the order the server lists them.
        keys.removeIf(key -> !key.endsWith(run) && !List.of("BASIC", "MEDIUM", "STRONG").contains(key));
        return keys;
    }

    private JsonNode profile(String key) throws Exception {
        for (JsonNode profile : json("profiles")) {
            if (profile.get("profileKey").asText().equals(key)) {
                return profile;
            }
        }
        // A key missing from the listing fails the test, with the key as the message.
        throw new AssertionError(key);
    }

    private long profileId(String key) throws Exception {
        return profile(key).get("id").asLong();
    }

    @Test
    public void profilesAreCreatedReorderedUpdatedAndRemovedAndAKeyIsTakenOnce() throws Exception {
        String run = String.valueOf(System.nanoTime());
        String ksiegowosc = "KSIEGOWOSC" + run;
        String kadry = "KADRY" + run;
        send("profile/create", "{\"profileKey\":\"" + ksiegowosc + "\",\"minLength\":10,\"minDigits\":2}", 201);
        send("profile/create", "{\"profileKey\":\"" + kadry + "\",\"minLength\":5}", 201);
        // Creating a profile with a taken key is refused with 406, so the listing below shows
        // kadry only once.
        send("profile/create", "{\"profileKey\":\"" + kadry + "\",\"minLength\":9}", 406);
        assertEquals(List.of("BASIC", "MEDIUM", "STRONG", ksiegowosc, kadry), profileKeys(run));

        long kadryId = profileId(kadry);
        // The body lists profile ids in their new priority order. The audit attribute left on the
        // request records each key's new index, kadry->0 and ksiegowosc->1, joined by </br>.
        AuditWrapper audit = (AuditWrapper) send("profiles/priorities/update", "[" + kadryId + "," + profileId(ksiegowosc) + "]", 200)
                .getRequest().getAttribute("audit");
        assertEquals("changedPriorities=" + kadry + "->0</br>" + ksiegowosc + "->1", audit.getAuditParams());
        // After the reorder the two run profiles swap places, and the built-in profiles stay
        // first.
        assertEquals(List.of("BASIC", "MEDIUM", "STRONG", kadry, ksiegowosc), profileKeys(run));

        // The update finds the profile by id and changes minLength from 5 to 7.
        send("profile/update", "{\"id\":" + kadryId + ",\"minLength\":7}", 200);
        assertEquals(7, profile(kadry).get("minLength").asInt());
        // An id that matches no profile is refused with 406.
        send("profile/update", "{\"id\":-1,\"profileKey\":\"X\"}", 406);

        // kadryId was read earlier, while ksiegowosc's id is looked up again just before its
        // deletion.
        mvc.perform(delete("/api/password/policy/profile/" + kadryId).servletPath("/api").session(session)).andExpect(status().isOk());
        mvc.perform(delete("/api/password/policy/profile/" + profileId(ksiegowosc)).servletPath("/api").session(session))
                .andExpect(status().isOk());
        assertEquals(List.of("BASIC", "MEDIUM", "STRONG"), profileKeys(run));
    }

    @Test
    @Transactional
    public void aUserGetsItsGroupsProfileBeforeTheGlobalOne() throws Exception {
        UserGroup group = new UserGroup();
        group.setName("POLITYKA_HASEL");
        sessionFactory.getCurrentSession().save(group);
        User user = new User();
        user.setObjectId(9301L);
        user.setUserName("polityka");
        user.getGroups().add(group);
        sessionFactory.getCurrentSession().save(user);
        // Creating a profile assigns it to no one, so the user still has no profile and the lookup
        // returns null.
        send("profile/create", "{\"profileKey\":\"ZARZAD\",\"minLength\":14}", 201);
        assertEquals(null, json("profile?username=polityka"));

        // ZARZAD goes to the group and MEDIUM becomes the global default. The group's member then
        // gets ZARZAD, while admin, who is outside the group, gets MEDIUM.
        String groupAssignment = "{\"groupId\":" + group.getObjectId() + ",\"notAssigned\":false,\"defaultProfile\":false,\"profileId\":"
                + profileId("ZARZAD") + "}";
        send("assignments/update", "{\"groupsAssignment\":[" + groupAssignment
                + "],\"globalProfile\":{\"notAssigned\":false,\"defaultProfile\":true,\"profileKey\":\"MEDIUM\"}}", 200);
        assertEquals("ZARZAD", json("profile?username=polityka").get("profileKey").asText());
        assertEquals("MEDIUM", json("profile?username=admin").get("profileKey").asText());
        assertEquals("MEDIUM", json("assignments/global").get("profileKey").asText());
        boolean listed = false;
        for (JsonNode assignment : json("assignments")) {
            // The loop ORs over all assignment rows, because other groups may be listed as well.
            listed |= assignment.get("groupName").asText().equals("POLITYKA_HASEL") && assignment.get("profileKey").asText().equals("ZARZAD");
        }
        assertTrue(listed);

        // Setting notAssigned on both the group and the global entry removes both assignments, so
        // the user's lookup is empty again.
        send("assignments/update", "{\"groupsAssignment\":[{\"groupId\":" + group.getObjectId() + ",\"notAssigned\":true}],"
                + "\"globalProfile\":{\"notAssigned\":true}}", 200);
        assertEquals(null, json("profile?username=polityka"));
        assertTrue(json("assignments/global").get("notAssigned").asBoolean());
    }
}
