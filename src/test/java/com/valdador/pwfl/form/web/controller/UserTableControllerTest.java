/*
 * Calls the user table load endpoint as admin with filters userName "DMI" and firstName "admin",
 * asking for the first page of ten. Exactly one row comes back, the "admin" account whose first
 * name is "Administrator". So each filter matches part of a value regardless of case: "DMI" inside
 * "admin", and "admin" at the start of "Administrator".
 */
package com.valdador.pwfl.form.web.controller;

import static org.junit.Assert.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.valdador.pwfl.ContextTest;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.context.WebApplicationContext;

public class UserTableControllerTest extends ContextTest {

    @Autowired
    private WebApplicationContext context;

    @Test
    public void loadsThePageOfUsersMatchingTheNames() throws Exception {
        JsonNode result = new ObjectMapper().readTree(MockMvcBuilders.webAppContextSetup(context).build()
                .perform(get("/api/form/userTable/load").servletPath("/api").sessionAttr("username", "admin")
                        .param("userName", "DMI").param("firstName", "admin").param("start", "0").param("limit", "10"))
                .andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8));
        // total counts every match, not just the rows on the returned page; here both are 1.
        assertEquals(1, result.get("total").asLong());
        assertEquals("admin", result.get("data").get(0).get("userName").asText());
        assertEquals("Administrator", result.get("data").get(0).get("firstName").asText());
    }
}
