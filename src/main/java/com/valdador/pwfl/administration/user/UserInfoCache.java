/*
 * Process-wide singleton that builds UserContext objects on demand through the UserService bean
 * and keeps them in a Guava cache, dropping each entry one minute after it was loaded.
 */
package com.valdador.pwfl.administration.user;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.valdador.pwfl.util.SpringContext;

import java.util.concurrent.TimeUnit;

/** User contexts by login, kept for a minute so each request does not read the user again. */
public class UserInfoCache {

    private static final UserInfoCache INSTANCE = new UserInfoCache();

    private final LoadingCache<String, UserContext> contexts = CacheBuilder.newBuilder()
            .expireAfterWrite(1, TimeUnit.MINUTES)
            .build(new CacheLoader<String, UserContext>() {
                @Override
                public UserContext load(String userName) {
                    // An unknown login is not an error here: it yields a context whose user is
                    // null, cached for the minute like any other.
                    return new UserContext(SpringContext.getBean(UserService.class).getUser(userName));
                }
            });

    public static UserInfoCache get() {
        return INSTANCE;
    }

    public UserContext get(String userName) {
        // getUnchecked wraps a failure of the loader in an unchecked exception.
        return contexts.getUnchecked(userName);
    }
}
