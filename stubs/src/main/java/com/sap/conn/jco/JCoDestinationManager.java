// Stand-in for SAP JCo's JCoDestinationManager: destinations built from the registered DestinationDataProvider's properties.
package com.sap.conn.jco;

import com.sap.conn.jco.ext.DestinationDataEventListener;
import com.sap.conn.jco.ext.DestinationDataProvider;
import com.sap.conn.jco.ext.Environment;

import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

public final class JCoDestinationManager {

    private static final Map<String, JCoDestination> DESTINATIONS = new ConcurrentHashMap<>();

    public static final DestinationDataEventListener EVENT_LISTENER = new DestinationDataEventListener() {
        @Override
        public void deleted(String destinationName) {
            DESTINATIONS.remove(destinationName);
        }

        @Override
        public void updated(String destinationName) {
            DESTINATIONS.remove(destinationName);
        }
    };

    private JCoDestinationManager() {
    }

    public static JCoDestination getDestination(String destinationName) throws JCoException {
        JCoDestination destination = DESTINATIONS.get(destinationName);
        if (destination == null) {
            // Without a registered provider this stub throws. JCo itself would fall back to a file
            // named after the destination with the suffix .jcoDestination in the working
            // directory.
            DestinationDataProvider provider = Environment.getDestinationDataProvider();
            Properties properties = provider == null ? null : provider.getDestinationProperties(destinationName);
            if (properties == null) {
                throw new JCoException("Destination " + destinationName + " does not exist");
            }
            destination = new JCoDestination(destinationName, properties);
            DESTINATIONS.put(destinationName, destination);
        }
        return destination;
    }
}
