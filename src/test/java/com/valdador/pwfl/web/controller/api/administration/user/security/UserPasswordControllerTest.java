/*
 * Integration tests for the password endpoints under /api/password, run through MockMvc against
 * the full web context. setUp saves a group and a user with a known hashed password and gives the
 * group the MEDIUM policy profile. It also puts the user name into a shared mock session. call
 * posts form parameters with that session, and change and assertRefused build on it. One test
 * covers a signed-in change, the policy and recent-password checks; the other covers password
 * recovery by a mailed code, using an in-process GreenMail SMTP server.
 */
package com.valdador.pwfl.web.controller.api.administration.user.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.valdador.pwfl.ContextTest;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserGroup;
import com.valdador.pwfl.administration.user.UserService;
import com.valdador.pwfl.administration.user.security.DefaultPasswordPolicyProfile;
import com.valdador.pwfl.administration.user.security.service.PasswordPolicyService;

import java.net.ServerSocket;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.sql.DataSource;

import org.hibernate.SessionFactory;
import org.junit.Before;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.ResultActions;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import org.springframework.test.web.servlet.request.MockMvcRequestBuilders;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.util.NestedServletException;

/**
 * Each test method runs inside a transaction, which sessionFactory.getCurrentSession() in setUp
 * needs for its saves.
 */
@Transactional
public class UserPasswordControllerTest extends ContextTest {

    @Autowired
    private WebApplicationContext context;

    @Autowired
    private SessionFactory sessionFactory;

    @Autowired
    private DataSource dataSource;

    @Autowired
    private UserService userService;

    @Autowired
    private PasswordPolicyService passwordPolicyService;

    private MockMvc mvc;

    /**
     * One session per test instance is sent with every request, so attributes the controller
     * writes, such as the new password, can be read back here.
     */
    private final MockHttpSession session = new MockHttpSession();

    /**
     * The assertions read the password straight from this object, so they rely on the controller
     * changing this same persistent instance within the test's transaction.
     */
    private User user;

    @Before
    public void setUp() {
        mvc = MockMvcBuilders.webAppContextSetup(context).build();
        UserGroup group = new UserGroup();
        group.setName("HASLA");
        sessionFactory.getCurrentSession().save(group);
        user = new User();
        user.setObjectId(9401L);
        user.setUserName("hasla");
        user.setEmail("hasla@localhost");
        // Later assertions compare against hashPassword of the plain text, so the same input must
        // always hash to the same value.
        user.setPassword(userService.hashPassword("Stare1haslo"));
        user.getGroups().add(group);
        sessionFactory.getCurrentSession().save(user);
        // The group is saved first so getObjectId is set; this profile is the policy that the
        // second attempt in the first test must fail.
        passwordPolicyService.assignDefaultProfileForGroup(group.getObjectId(), DefaultPasswordPolicyProfile.MEDIUM);
        session.setAttribute("username", "hasla");
    }

    private ResultActions call(String path, String... params) throws Exception {
        // servletPath("/api") makes the application path start after /api, e.g. /password/change,
        // which MockMvc needs when the URI carries a servlet prefix.
        MockHttpServletRequestBuilder request = MockMvcRequestBuilders.post("/api/password/" + path).servletPath("/api").session(session);
        // Parameters come as name/value pairs, e.g. ("username", "hasla") gives one parameter; an
        // odd count fails with an index error.
        for (int i = 0; i < params.length; i += 2) {
            request.param(params[i], params[i + 1]);
        }
        return mvc.perform(request);
    }

    private ResultActions change(String current, String password) throws Exception {
        return call("change", "username", "hasla", "currentPassword", current, "password", password);
    }

    private void assertRefused(String current, String password, String reason) {
        // Exceptions the controller throws reach the test wrapped by the dispatcher servlet in
        // NestedServletException, so the cause's message is compared.
        NestedServletException refused = assertThrows(NestedServletException.class, () -> change(current, password));
        assertEquals(reason, refused.getCause().getMessage());
    }

    @Test
    public void aChangeNeedsTheCurrentPasswordMeetsThePolicyAndReusesNoRecentPassword() throws Exception {
        // A wrong current password gives a 406 with a JSON flag, while a policy failure on the
        // next line surfaces as an exception.
        change("wrong", "Nowe1haslo").andExpect(status().isNotAcceptable()).andExpect(content().string("{\"incorrectCurrentPassword\":true}"));
        assertRefused("Stare1haslo", "nowehaslo1", "The password does not meet the password policy");

        change("Stare1haslo", "Nowe1haslo").andExpect(status().isOk());
        assertEquals(userService.hashPassword("Nowe1haslo"), user.getPassword());
        // The session is given the new plain-text password.
        assertEquals("Nowe1haslo", session.getAttribute("password"));

        call("available", "username", "hasla", "password", "Nowe1haslo").andExpect(content().string("{\"newPasswordAvailable\":false}"));
        call("available", "username", "hasla", "password", "Inne2haslo").andExpect(content().string("{\"newPasswordAvailable\":true}"));
        // Even with the right current password, reusing the password just set is refused.
        assertRefused("Nowe1haslo", "Nowe1haslo", "The password was used recently");
    }

    @Test
    public void aMailedRecoveryCodeResetsThePasswordOnce() throws Exception {
        // Before any system parameter enables recovery, a request is answered 406 with the
        // unavailable flag.
        call("recovery/request", "username", "hasla", "email", "hasla@localhost")
                .andExpect(status().isNotAcceptable()).andExpect(content().string("{\"passwordRecoveryUnavailable\":true}"));
        // Opening a socket on port 0 and closing it yields a free port for GreenMail to bind next.
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        JdbcTemplate jdbc = new JdbcTemplate(dataSource);
        // These rows enable recovery and point the mail handler at the GreenMail port and a sender
        // address.
        String insert = "insert into pm_systemparameters (parameter_key, parameter_value) values (?, ?)";
        jdbc.update(insert, "PASSWORD_RECOVERY_ENABLED", "true");
        jdbc.update(insert, "DEFAULTMAILMESSAGEHANDLER_SMTPPORTNO", String.valueOf(port));
        jdbc.update(insert, "DEFAULTMAILMESSAGEHANDLER_EMAIL", "system@localhost");
        GreenMail greenMail = new GreenMail(new ServerSetup(port, "localhost", ServerSetup.PROTOCOL_SMTP));
        greenMail.start();
        try {
            // A wrong email or unknown user must still answer 200 with an empty body, so the
            // response gives no hint whether the pair matched.
            call("recovery/request", "username", "hasla", "email", "other@localhost").andExpect(status().isOk()).andExpect(content().string(""));
            call("recovery/request", "username", "nieznany", "email", "hasla@localhost").andExpect(status().isOk()).andExpect(content().string(""));
            call("recovery/request", "username", "hasla", "email", "hasla@localhost").andExpect(status().isOk());
            call("recovery/request", "username", "hasla", "email", "hasla@localhost").andExpect(status().isOk());
            // Two matching requests must deliver two mails; the code in each is the 10-character
            // token in bold.
            assertTrue(greenMail.waitForIncomingEmail(2));
            assertEquals("hasla@localhost", greenMail.getReceivedMessages()[1].getAllRecipients()[0].toString());
            String firstCode = code(greenMail.getReceivedMessages()[0].getContent().toString());
            String code = code(greenMail.getReceivedMessages()[1].getContent().toString());

            // Once a second code has been issued, the first one is refused with incorrectUuid.
            call("change/recovery", "uuid", firstCode, "password", "Odzyskane1").andExpect(status().isNotAcceptable())
                    .andExpect(content().string("{\"incorrectUuid\":true}"));
            call("change/recovery", "uuid", code, "password", "Odzyskane1").andExpect(status().isOk());
            assertEquals(userService.hashPassword("Odzyskane1"), user.getPassword());
            // The same code cannot be used a second time.
            call("change/recovery", "uuid", code, "password", "Ponownie1").andExpect(status().isNotAcceptable());
        } finally {
            greenMail.stop();
        }
    }

    private static String code(String body) {
        // The body is passed as the assertion message so a mail without a bold 10-character
        // alphanumeric code shows its content on failure.
        Matcher matcher = Pattern.compile("<b>([A-Za-z0-9]{10})</b>").matcher(body);
        assertTrue(body, matcher.find());
        return matcher.group(1);
    }
}
