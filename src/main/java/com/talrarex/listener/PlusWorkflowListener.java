/*
 * Prepares the DataSource before the Spring root context starts and releases it after the context
 * closes. getDataSource builds it once under the class lock: a PostgreSQL source from the
 * configured connection, or an embedded PostgreSQL in the home folder's database directory when no
 * connection is set, and then runs schema.sql on it. The static fields are shared with any code
 * that calls getDataSource directly.
 */
package com.talrarex.listener;

import com.valdador.pwfl.config.Config;
import com.valdador.pwfl.config.DatabaseConfig;

import io.zonky.test.db.postgres.embedded.EmbeddedPostgres;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Optional;

import javax.servlet.ServletContextEvent;
import javax.sql.DataSource;

import org.apache.log4j.Logger;
import org.postgresql.ds.PGSimpleDataSource;
import org.springframework.core.io.ClassPathResource;
import org.springframework.jdbc.datasource.init.ResourceDatabasePopulator;
import org.springframework.web.context.ContextLoaderListener;

/**
 * Starts the program: reads the settings, starts the embedded database when no standalone one is
 * set, applies the schema, then starts the Spring root context.
 */
public class PlusWorkflowListener extends ContextLoaderListener {

    private static final Logger log = Logger.getLogger(PlusWorkflowListener.class);

    public static Optional<EmbeddedPostgres> embeddedDatabase = Optional.empty();

    private static DataSource dataSource;

    @Override
    public void contextInitialized(ServletContextEvent event) {
        // Must run before super.contextInitialized, so that the database exists and has its schema
        // when the Spring beans start.
        getDataSource();
        super.contextInitialized(event);
    }

    @Override
    public void contextDestroyed(ServletContextEvent event) {
        super.contextDestroyed(event);
        // Runs after the Spring context has closed, so that beans can still reach the database
        // while they shut down.
        stopDatabase();
    }

    public static synchronized DataSource getDataSource() {
        if (dataSource == null) {
            DatabaseConfig.Connection connection = new Config().getDatabaseProperties().getConfig().getConnection();
            if (connection == null) {
                dataSource = startEmbeddedDatabase();
            } else {
                PGSimpleDataSource standalone = new PGSimpleDataSource();
                standalone.setURL(connection.getUrl());
                standalone.setUser(connection.getUsername());
                standalone.setPassword(connection.getPassword());
                dataSource = standalone;
            }
            // schema.sql runs at every start, against new and existing databases alike, because
            // the embedded data directory is kept between runs.
            new ResourceDatabasePopulator(new ClassPathResource("schema.sql")).execute(dataSource);
        }
        return dataSource;
    }

    private static DataSource startEmbeddedDatabase() {
        File directory = new File(Config.getHomeDirectory(), "database");
        log.info("Uruchamiam wbudowaną bazę danych w " + directory.getAbsolutePath());
        try {
            EmbeddedPostgres postgres = EmbeddedPostgres.builder()
                    .setDataDirectory(directory)
                    .setCleanDataDirectory(false)
                    .start();
            embeddedDatabase = Optional.of(postgres);
            return postgres.getPostgresDatabase();
        } catch (IOException e) {
            // Wrapped unchecked, so a failed start surfaces from getDataSource and stops context
            // initialization.
            throw new UncheckedIOException(e);
        }
    }

    private static synchronized void stopDatabase() {
        // Clearing the cached source lets a later getDataSource build and start a new one.
        dataSource = null;
        if (embeddedDatabase.isPresent()) {
            try {
                embeddedDatabase.get().close();
            } catch (IOException e) {
                // A failed close is only logged; the field is still cleared.
                log.error(e.getMessage(), e);
            }
            embeddedDatabase = Optional.empty();
        }
    }
}
