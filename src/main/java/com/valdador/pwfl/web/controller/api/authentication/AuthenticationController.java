package com.valdador.pwfl.web.controller.api.authentication;

import com.talrarex.security.authentication.AuthenticationInterceptor;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserService;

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

    /** Checks the login form against the users table and starts the user's session. */
    @RequestMapping(value = "login", method = RequestMethod.POST)
    public String login(@RequestParam String username, @RequestParam String password,
            @RequestParam(required = false) String redirectUrl, HttpSession session) {
        User user = userService.getUser(username);
        if (user == null || !user.isActive() || !userService.hashPassword(password).equals(user.getPassword())) {
            log.info("Nieudane logowanie użytkownika: " + username);
            return "redirect:/Login.do?error=true";
        }
        session.setAttribute("username", user.getUserName());
        session.setAttribute("password", password);
        session.setAttribute("domain", AuthenticationInterceptor.LoginType.PLUSWORKFLOW.name().toLowerCase());
        return "redirect:" + (StringUtils.isEmpty(redirectUrl) || !redirectUrl.startsWith("/") || redirectUrl.startsWith("//") ? "/" : redirectUrl);
    }
}
