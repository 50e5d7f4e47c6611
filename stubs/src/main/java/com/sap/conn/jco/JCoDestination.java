// Stand-in for SAP JCo's JCoDestination: a connection to the SAP stand-in, a folder of data files named by the engine setting SAP_DATA_FOLDER.
package com.sap.conn.jco;

import com.sap.conn.jco.ext.DestinationDataProvider;
import com.valdador.pwfl.config.Config;

import java.io.File;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;
import org.enhydra.shark.Shark;

public class JCoDestination {

    private static final String DATA_FOLDER_SETTING = "SAP_DATA_FOLDER";

    private final String name;

    private final Properties properties;

    JCoDestination(String name, Properties properties) {
        this.name = name;
        this.properties = properties;
    }

    /**
     * ping here only checks that host and client are set and that the data folder exists. JCo's
     * ping checks that the SAP system can be reached over a connection.
     */
    public void ping() throws JCoException {
        if (StringUtils.isBlank(properties.getProperty(DestinationDataProvider.JCO_ASHOST))
                || StringUtils.isBlank(properties.getProperty(DestinationDataProvider.JCO_CLIENT))) {
            throw new JCoException("Destination " + name + " names no application server or client");
        }
        File folder = dataFolder();
        if (!folder.isDirectory()) {
            throw new JCoException("SAP system of destination " + name + " is not reachable: no folder " + folder);
        }
    }

    public JCoRepository getRepository() throws JCoException {
        ping();
        return new JCoRepository(dataFolder());
    }

    private static File dataFolder() {
        File folder = new File(Shark.getInstance().getProperties().getProperty(DATA_FOLDER_SETTING, "sap"));
        return folder.isAbsolute() ? folder : new File(Config.getHomeDirectory(), folder.getPath());
    }
}
