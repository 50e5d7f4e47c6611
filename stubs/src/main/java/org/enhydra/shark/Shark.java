// Stand-in for the embedded workflow engine (org.enhydra.shark.Shark): its properties, transactions and admin interfaces over the program's database.
package org.enhydra.shark;

import com.valdador.pwfl.config.Config;
import com.valdador.pwfl.util.SpringContext;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.sql.SQLException;
import java.util.Properties;

import javax.sql.DataSource;

import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.TransactionException;
import org.enhydra.shark.api.client.wfservice.AdminInterface;
import org.enhydra.shark.api.client.wfservice.RepositoryMgr;

public class Shark {

    /** The engine's properties: the shipped defaults, overridden by this file in the home folder. */
    public static final String PROPERTIES_FILE = "shark.properties";

    private static Shark instance;

    private final Properties properties = new Properties();

    private Shark() {
        try (InputStream defaults = Shark.class.getResourceAsStream("/" + PROPERTIES_FILE)) {
            properties.load(defaults);
            File local = new File(Config.getHomeDirectory(), PROPERTIES_FILE);
            if (local.exists()) {
                try (InputStream in = new FileInputStream(local)) {
                    properties.load(in);
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static synchronized Shark getInstance() {
        if (instance == null) {
            instance = new Shark();
        }
        return instance;
    }

    public Properties getProperties() {
        return properties;
    }

    public SharkTransaction createTransaction() throws TransactionException {
        try {
            return new SharkTransaction(SpringContext.getBean(DataSource.class).getConnection());
        } catch (SQLException e) {
            throw new TransactionException(e);
        }
    }

    /** The stand-in keeps no caches: its state is read from the database at each call. */
    public void emptyCaches(SharkTransaction transaction) {
    }

    public AdminInterface getAdminInterface() {
        return new AdminInterface();
    }

    public RepositoryMgr getRepositoryManager() {
        return new RepositoryMgr();
    }
}
