/*
 * Tests DatabaseSetupFilter directly, and the /api/init/database endpoints through MockMvc. While
 * no choice is saved in settings.properties under the home directory, the filter forwards
 * /Tasks.do to /DatabaseConfig.do. A standalone URL that fails to connect saves nothing. A working
 * URL saves it and lets requests through. Once the embedded database is chosen, a further
 * standalone request is refused. The @After method deletes the settings file so each test starts
 * with no choice saved.
 */
package com.valdador.pwfl.web.filter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.junit.Assert.assertNull;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.talrarex.listener.PlusWorkflowListener;
import com.valdador.pwfl.ContextTest;
import com.valdador.pwfl.config.Config;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.util.NestedServletException;

public class DatabaseSetupFilterTest extends ContextTest {

    @Autowired
    private WebApplicationContext context;

    @After
    public void forgetSettings() {
        // The result of delete is ignored, so a missing file is not an error.
        new File(Config.getHomeDirectory(), "settings.properties").delete();
    }

    /**
     * Runs a new filter on a GET of /Tasks.do. If the chain received a request, the filter let it
     * through and null is returned. Otherwise the result is the URL the filter forwarded to.
     */
    private String forwardedUrl() throws Exception {
        MockHttpServletResponse response = new MockHttpServletResponse();
        MockFilterChain chain = new MockFilterChain();
        new DatabaseSetupFilter().doFilter(new MockHttpServletRequest("GET", "/Tasks.do"), response, chain);
        return chain.getRequest() == null ? response.getForwardedUrl() : null;
    }

    private String standalone(MockMvc mvc, String url) throws Exception {
        // The URL is pasted into the JSON by concatenation, so it must contain no quote or
        // backslash.
        String body = "{\"url\":\"" + url + "\",\"username\":\"postgres\",\"password\":\"\"}";
        return mvc.perform(post("/api/init/database/standalone").servletPath("/api")
                .contentType(MediaType.APPLICATION_JSON).content(body))
                .andExpect(status().isOk()).andReturn().getResponse().getContentAsString();
    }

    @Test
    public void embeddedDatabaseAsksForSetupUntilAChoiceIsSaved() throws Exception {
        // The test also calls this at the start, because a settings file left by an earlier run
        // would make the filter pass from the start.
        forgetSettings();
        MockMvc mvc = MockMvcBuilders.webAppContextSetup(context).build();
        assertEquals("/DatabaseConfig.do", forwardedUrl());

        // A failed connection answers success false and does not restart anything. The forward
        // that follows shows that nothing was saved.
        assertEquals("{\"success\":false,\"restarting\":false}", standalone(mvc, "jdbc:postgresql://localhost:1/none"));
        assertEquals("/DatabaseConfig.do", forwardedUrl());

        // This is the URL of the database the listener started, so the standalone connection
        // succeeds. The assertion then reads the saved URL back through a new Config.
        String url = PlusWorkflowListener.embeddedDatabase.get().getJdbcUrl("postgres", "postgres");
        assertEquals("{\"success\":true,\"restarting\":false}", standalone(mvc, url));
        assertNull(forwardedUrl());
        assertEquals(url, new Config().getDatabaseProperties().getConfig().getConnection().getUrl());

        forgetSettings();
        // After the settings are deleted again, choosing the embedded database on its own also
        // completes setup.
        mvc.perform(post("/api/init/database/embedded").servletPath("/api")).andExpect(status().isOk());
        assertNull(forwardedUrl());
        // MockMvc wraps the controller's IllegalStateException in a NestedServletException, so the
        // test checks the cause.
        try {
            standalone(mvc, url);
            fail("a completed setup takes no other database");
        } catch (NestedServletException e) {
            assertTrue(e.getCause() instanceof IllegalStateException);
        }
    }
}
