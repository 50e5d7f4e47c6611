/*
 * Keeps one UserContext per thread in a ThreadLocal: callers activate it before handling a
 * request, read it with current, and deactivate it afterwards.
 */
package com.valdador.pwfl.administration.user;

import com.valdador.pwfl.core.context.ContextNotActiveException;

/** The user a request runs for; active on the request's thread while the request is handled. */
public class UserContext {

    private static final ThreadLocal<UserContext> CURRENT = new ThreadLocal<>();

    private final User user;

    public UserContext(User user) {
        this.user = user;
    }

    public static void activate(UserContext context) {
        CURRENT.set(context);
    }

    public static void deactivate() {
        // Removing the value matters on pooled threads, where the next request on the same thread
        // would otherwise see this user.
        CURRENT.remove();
    }

    public static UserContext current() {
        UserContext context = CURRENT.get();
        if (context == null) {
            throw new ContextNotActiveException();
        }
        return context;
    }

    public User getUser() {
        return user;
    }
}
