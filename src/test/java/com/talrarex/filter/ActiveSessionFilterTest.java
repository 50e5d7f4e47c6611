package com.talrarex.filter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.redirectedUrl;

import com.valdador.pwfl.ContextTest;
import com.valdador.pwfl.administration.user.UserContext;
import com.valdador.pwfl.core.context.ContextNotActiveException;

import javax.servlet.FilterChain;

import org.junit.Before;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockFilterConfig;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.MvcResult;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.context.WebApplicationContext;

/**
 * Drives ActiveSessionFilter directly with mock requests. It covers forwarding to login, 401 for
 * XHR and api calls, excluded paths, the licence pages, and the request-scoped user context. The
 * last test goes through MockMvc to check the login endpoint.
 */
public class ActiveSessionFilterTest extends ContextTest {

    @Autowired
    private WebApplicationContext context;

    /**
     * A new filter is built and initialised before each test.
     */
    private ActiveSessionFilter filter;

    @Before
    public void setUp() throws Exception {
        filter = new ActiveSessionFilter();
        filter.init(new MockFilterConfig());
    }

    /**
     * Runs one request through the filter; a MockFilterChain records the request only if the
     * filter passes it on.
     */
    private MockHttpServletResponse run(MockHttpServletRequest request, FilterChain chain) throws Exception {
        MockHttpServletResponse response = new MockHttpServletResponse();
        filter.doFilter(request, response, chain);
        return response;
    }

    /**
     * A session attribute "username" marks the user as logged in; null leaves the request
     * anonymous.
     */
    private MockHttpServletRequest request(String path, String username) {
        MockHttpServletRequest request = new MockHttpServletRequest("GET", path);
        // The mock does not derive the servlet path from the URI, so it is set explicitly.
        request.setServletPath(path);
        if (username != null) {
            request.getSession().setAttribute("username", username);
        }
        return request;
    }

    @Test
    public void pageWithoutLoginGoesToLoginFormAndXhrGets401() throws Exception {
        MockHttpServletRequest page = request("/Tasks.do", null);
        page.setParameter("id", "7");
        assertEquals("/Login.do", run(page, new MockFilterChain()).getForwardedUrl());
        // The original path and query are kept for the login page to return to.
        assertEquals("/Tasks.do?id=7", page.getAttribute("redirectUrl"));

        MockHttpServletRequest xhr = request("/Tasks.do", null);
        xhr.addHeader("X-Requested-With", "XMLHttpRequest");
        assertEquals(401, run(xhr, new MockFilterChain()).getStatus());
        // An api path answers 401 even without the XMLHttpRequest header.
        assertEquals(401, run(request("/api/system/parameters/all", null), new MockFilterChain()).getStatus());
    }

    @Test
    public void excludedPathPassesWithoutLogin() throws Exception {
        MockFilterChain chain = new MockFilterChain();
        run(request("/api/authentication/login", null), chain);
        // A non-null recorded request shows the excluded path reached the chain.
        assertNotNull(chain.getRequest());
        // A path that starts with an excluded prefix but climbs out of it with ".." is still
        // refused.
        assertEquals(401, run(request("/api/authentication/../system", null), new MockFilterChain()).getStatus());
    }

    @Test
    public void withoutLicenceAdminReachesOnlyLicencePagesAndOthersAreLoggedOut() throws Exception {
        // Admin is forwarded to the licence page from any other path, while another user on the
        // licence page is logged out.
        assertEquals("/License.do", run(request("/custom/servlet/getExchangeRate", "admin"), new MockFilterChain()).getForwardedUrl());
        assertEquals("/Logout.do", run(request("/License.do", "jan"), new MockFilterChain()).getForwardedUrl());

        MockHttpServletRequest licence = request("/License.do", "admin");
        String[] userInChain = new String[1];
        // The chain reads the user from UserContext while the request is being processed.
        run(licence, (req, resp) -> userInChain[0] = UserContext.current().getUser().getUserName());
        assertEquals("admin", userInChain[0]);
        // Once the filter returns, UserContext.current throws ContextNotActiveException.
        try {
            UserContext.current();
            fail("the user context ends with the request");
        } catch (ContextNotActiveException e) {
        }
        // Passing through the filter stores the heartbeat time in the session.
        assertNotNull(licence.getSession().getAttribute(ActiveSessionFilter.LAST_HEARTBEAT_ATTR));
    }

    @Test
    public void loginChecksThePasswordAndSetsTheSessionUser() throws Exception {
        // MockMvc runs over the whole web context, and one MockHttpSession is shared by both
        // posts, so the second post sees what the first left.
        MockMvc mvc = MockMvcBuilders.webAppContextSetup(context).build();
        MockHttpSession session = new MockHttpSession();
        // A wrong password redirects with error=true and leaves the session without a user.
        mvc.perform(post("/api/authentication/login").servletPath("/api").session(session)
                .param("username", "admin").param("password", "wrong"))
                .andExpect(redirectedUrl("/Login.do?error=true"));
        assertNull(session.getAttribute("username"));

        // The right password redirects to the given redirectUrl and stores the user name in the
        // session.
        MvcResult result = mvc.perform(post("/api/authentication/login").servletPath("/api").session(session)
                .param("username", "admin").param("password", "admin").param("redirectUrl", "/Tasks.do?id=7"))
                .andExpect(redirectedUrl("/Tasks.do?id=7")).andReturn();
        assertEquals("admin", result.getRequest().getSession().getAttribute("username"));
    }
}
