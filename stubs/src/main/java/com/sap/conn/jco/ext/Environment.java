// Stand-in for SAP JCo's Environment (com.sap.conn.jco.ext): the one registered DestinationDataProvider.
package com.sap.conn.jco.ext;

import com.sap.conn.jco.JCoDestinationManager;

/**
 * Once a provider is registered, this stub offers no way to replace or remove it. JCo's
 * Environment has an unregisterDestinationDataProvider method for that.
 */
public final class Environment {

    private static DestinationDataProvider destinationDataProvider;

    private Environment() {
    }

    public static synchronized void registerDestinationDataProvider(DestinationDataProvider provider) {
        if (destinationDataProvider != null) {
            throw new IllegalStateException("A DestinationDataProvider is already registered");
        }
        destinationDataProvider = provider;
        if (provider.supportsEvents()) {
            provider.setDestinationDataEventListener(JCoDestinationManager.EVENT_LISTENER);
        }
    }

    public static synchronized DestinationDataProvider getDestinationDataProvider() {
        return destinationDataProvider;
    }
}
