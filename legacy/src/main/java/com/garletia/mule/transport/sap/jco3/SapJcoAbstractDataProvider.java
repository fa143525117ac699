/*
 * Process-wide provider that supplies JCo with destination and server connection properties.
 * Subclasses hold the registered entries. getInstance obtains the concrete provider from
 * SapJcoDataProviderFactory on first use. resetInstance clears that provider's entries and drops
 * it, so the next getInstance creates a fresh one.
 */
package com.garletia.mule.transport.sap.jco3;

import com.sap.conn.jco.ext.DestinationDataProvider;
import com.sap.conn.jco.ext.ServerDataProvider;

import java.util.Properties;

/**
 * This is a tiny DataProvider for JCo DestinationDataProvider and ServerDataProvider. It serves destination data and server
 * data.
 */
public abstract class SapJcoAbstractDataProvider implements DestinationDataProvider, ServerDataProvider {

    // Data Provider is a singleton
    private static SapJcoAbstractDataProvider instance;

    public abstract void addDestination(String destinationName, Properties properties);

    public abstract void deleteDestination(String poolName);

    public abstract void addServer(String serverName, Properties serverProperties);

    public abstract void deleteServer(String serverName);

    public abstract void clear();

    /**
     * Synchronized on the class, so concurrent first calls create only one instance.
     */
    public synchronized static SapJcoAbstractDataProvider getInstance() {
        if (SapJcoAbstractDataProvider.instance == null) {
            SapJcoAbstractDataProvider.instance = SapJcoDataProviderFactory.create();
        }
        return SapJcoAbstractDataProvider.instance;
    }

    public synchronized static void resetInstance() {
        if (SapJcoAbstractDataProvider.instance != null) {
            try {
                SapJcoAbstractDataProvider.instance.clear();
            } finally {
                SapJcoAbstractDataProvider.instance = null;
            }
        }
    }
}
