/*
 * Checks the login against UserService: the user must exist, be active and have a stored password
 * equal to the hash of the given one.
 */
package com.talrarex.security.authentication;

import com.talrarex.security.WorkflowPrincipal;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserService;
import com.valdador.pwfl.util.ServiceFactory;

import javax.servlet.http.HttpSession;

/** Checks the password against the program's users table (the program's own login type), as the login does. */
public class SharkAuthenticator extends Authenticator {

    public SharkAuthenticator(WorkflowPrincipal principal, HttpSession session, AuthenticationInterceptor.LoginType loginType) {
        super(principal, session);
    }

    @Override
    public boolean authenticate() {
        // A null password fails at once; an empty one is still hashed and compared.
        if (principal.getPassword() == null) {
            return false;
        }
        UserService userService = ServiceFactory.getUserService();
        User user = userService.getUser(principal.getLogin());
        // A missing or inactive user fails before any hashing, and the result gives no reason for
        // the failure.
        return user != null && user.isActive() && userService.hashPassword(principal.getPassword()).equals(user.getPassword());
    }
}
