/*
 * Restarts the running web application by finding the container's context handler through
 * reflection on the servlet context, then stopping and starting it on its own thread.
 * isRestartSupported reports whether such a handler was found. Without a web context, or without a
 * getContextHandler method on the servlet context, there is none.
 */
package com.valdador.pwfl.core;

import java.lang.reflect.Method;

import javax.servlet.ServletContext;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.web.context.WebApplicationContext;

/**
 * Restarts the web application through its container's context handler (Jetty's), so the
 * listener starts again with the saved settings.
 */
@Service
public class RestartService {

    private static final Logger log = Logger.getLogger(RestartService.class);

    /**
     * Optional, so the service also starts outside a web context; restart then counts as
     * unsupported.
     */
    @Autowired(required = false)
    private WebApplicationContext webApplicationContext;

    public boolean isRestartSupported() {
        return getContextHandler() != null;
    }

    public void restartAsync() {
        Object handler = getContextHandler();
        // The stop and start run on a separate thread named restart, so the caller returns at
        // once. Any failure is only logged.
        new Thread(() -> {
            try {
                handler.getClass().getMethod("stop").invoke(handler);
                handler.getClass().getMethod("start").invoke(handler);
            } catch (Exception e) {
                log.error("Nie udało się zrestartować aplikacji", e);
            }
        }, "restart").start();
    }

    private Object getContextHandler() {
        ServletContext servletContext = webApplicationContext == null ? null : webApplicationContext.getServletContext();
        if (servletContext == null) {
            return null;
        }
        try {
            Method method = servletContext.getClass().getMethod("getContextHandler");
            return method.invoke(servletContext);
        } catch (Exception e) {
            return null;
        }
    }
}
