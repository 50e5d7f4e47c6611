/*
 * Forwards every request to the database configuration page while an embedded database is present
 * and no setup-completed flag is stored; otherwise it passes the request down the chain. The
 * nested controller handles the setup page's POSTs. Choosing embedded only stores the flag.
 * Choosing standalone tests the submitted connection, saves it into the database properties,
 * stores the flag and restarts when the restart service supports it. DatabaseValidation reports
 * that outcome. The flag in PropertiesStore is the only state the filter and controller share, and
 * once it exists the filter stops forwarding.
 */
package com.valdador.pwfl.web.filter;

import com.google.common.base.Preconditions;
import com.talrarex.listener.PlusWorkflowListener;
import com.valdador.pwfl.config.Config;
import com.valdador.pwfl.config.DatabaseConfig;
import com.valdador.pwfl.config.DatabaseProperties;
import com.valdador.pwfl.config.PropertiesStore;
import com.valdador.pwfl.core.RestartService;
import com.valdador.pwfl.database.support.DatabaseTester;
import com.valdador.pwfl.util.SpringContext;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

import lombok.AllArgsConstructor;
import lombok.Value;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

public class DatabaseSetupFilter implements Filter {

    /**
     * Only the presence of this key is checked; the stored value is never read.
     */
    private static final String SETUP_COMPLETED = "embedded_db_setup_completed";

    private PropertiesStore propertiesStore;

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        // Looked up from the Spring context on the first request, not in init, and kept for later
        // requests.
        if (propertiesStore == null) {
            propertiesStore = SpringContext.getBean(PropertiesStore.class);
        }

        if (PlusWorkflowListener.embeddedDatabase.isPresent() && !propertiesStore.contains(SETUP_COMPLETED)) {
            // Forwarding instead of chaining means the requested resource is not served until
            // setup is marked complete.
            request.getRequestDispatcher("/DatabaseConfig.do").forward(request, response);
        } else {
            chain.doFilter(request, response);
        }
    }

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {

    }

    @Override
    public void destroy() {

    }

    @Controller
    @AllArgsConstructor(onConstructor = @__(@Autowired))
    @RequestMapping(value = "init/database", method = RequestMethod.POST)
    public static class InitDatabaseController {

        private final Config config;
        private final RestartService restartService;
        private final PropertiesStore propertiesStore;

        @RequestMapping("embedded")
        public @ResponseBody void useEmbedded() {
            // The embedded choice changes no configuration and needs no restart; setting the flag
            // alone ends the forwarding.
            markSetupCompleted();
        }

        @RequestMapping("standalone")
        public @ResponseBody DatabaseValidation useStandalone(@RequestBody DatabaseConfig.Connection connection) {
            // A standalone choice is accepted only while the embedded database is active and setup
            // is not yet done; otherwise checkState throws IllegalStateException.
            Preconditions.checkState(PlusWorkflowListener.embeddedDatabase.isPresent());
            Preconditions.checkState(!propertiesStore.contains(SETUP_COMPLETED));

            // A connection that fails the test returns invalid before anything is saved or
            // flagged, so the user can submit again.
            if (!DatabaseTester.testDatabaseConnection(connection)) {
                return DatabaseValidation.invalid();
            }

            DatabaseProperties properties = config.getDatabaseProperties();
            properties.updateConfig(config -> config.withConnection(connection));
            // The flag is set only after the connection has been stored, so an exception from
            // updateConfig leaves setup open.
            markSetupCompleted();

            // The restart runs asynchronously so this response can still be returned; without
            // restart support the result is success with restarting false.
            if (restartService.isRestartSupported()) {
                restartService.restartAsync();
                return DatabaseValidation.restarting();
            }

            return DatabaseValidation.notRestarting();

        }

        private void markSetupCompleted() {
            propertiesStore.set(SETUP_COMPLETED, "true");
        }

    }

    /**
     * Immutable result: invalid() gives success=false and restarting=false, restarting() gives
     * both true, and notRestarting() gives success=true and restarting=false.
     */
    @Value
    public static class DatabaseValidation {

        public static DatabaseValidation invalid() {
            return new DatabaseValidation(false, false);
        }

        public static DatabaseValidation restarting() {
            return new DatabaseValidation(true, true);
        }

        public static DatabaseValidation notRestarting() {
            return new DatabaseValidation(true, false);
        }

        private final boolean success;
        private final boolean restarting;

    }

}
