/*
 * Handles the login form post. It looks the user up and compares the hashed password with the
 * stored one. On success it replaces the session and fills it with the login data before
 * redirecting. Either way the login's audit record is put on the request as the audit attribute.
 */
package com.valdador.pwfl.web.controller.api.authentication;

import com.google.common.collect.ImmutableMap;
import com.talrarex.security.authentication.AuthenticationInterceptor;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserService;
import com.valdador.pwfl.audit.builder.AuditBuilder;
import com.valdador.pwfl.audit.util.AuditTypes;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

@Controller
@RequestMapping("authentication")
public class AuthenticationController {

    private static final Logger log = Logger.getLogger(AuthenticationController.class);

    @Autowired
    private UserService userService;

    /** Checks the login form against the users table, starts the user's session and leaves the login's audit. */
    @RequestMapping(value = "login", method = RequestMethod.POST)
    public String login(@RequestParam String username, @RequestParam String password,
            @RequestParam(required = false) String redirectUrl, HttpServletRequest request, HttpSession session) {
        // Built before the check, so both outcomes carry the same audit type and username
        // parameter.
        AuditBuilder loginAudit = AuditBuilder.getInstance().type(AuditTypes.AUDIT_LOG_IN).params(ImmutableMap.of("username", username));
        User user = userService.getUser(username);
        // A missing user, an inactive one and a wrong password all take this one path, so the
        // error redirect does not tell them apart.
        if (user == null || !user.isActive() || !userService.hashPassword(password).equals(user.getPassword())) {
            log.info("Nieudane logowanie użytkownika: " + username);
            request.setAttribute("audit", loginAudit.buildFailure());
            return "redirect:/Login.do?error=true";
        }
        // The old session is invalidated and a new one is made, so the logged-in state starts
        // under a new session id.
        session.invalidate();
        session = request.getSession(true);
        session.setAttribute("username", user.getUserName());
        session.setAttribute("password", password);
        session.setAttribute("domain", AuthenticationInterceptor.LoginType.PLUSWORKFLOW.name().toLowerCase());
        // TaskMask starts at 0 for every new login.
        session.setAttribute("TaskMask", 0);
        request.setAttribute("audit", loginAudit.buildSuccess());
        // Only a path beginning with a single slash is followed, e.g. /tasks is kept. An empty
        // value, an absolute URL, or one starting with // sends the user to /, e.g. //host/x gives
        // /.
        return "redirect:" + (StringUtils.isEmpty(redirectUrl) || !redirectUrl.startsWith("/") || redirectUrl.startsWith("//") ? "/" : redirectUrl);
    }
}
