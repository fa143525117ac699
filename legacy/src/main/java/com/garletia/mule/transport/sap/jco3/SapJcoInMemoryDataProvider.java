/*
 * Keeps JCo destination and server properties in two in-memory maps keyed by name and hands them
 * to JCo on request. Adding under an existing name replaces the entry and, when an event listener
 * has been set, reports it as updated; adding a new name sends no event. Deleting an existing name
 * reports it as deleted. clear empties both maps and drops both listeners.
 */
package com.garletia.mule.transport.sap.jco3;

import com.sap.conn.jco.ext.DestinationDataEventListener;
import com.sap.conn.jco.ext.ServerDataEventListener;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SapJcoInMemoryDataProvider extends SapJcoAbstractDataProvider {

    private static final Logger logger = LoggerFactory.getLogger(SapJcoInMemoryDataProvider.class);
    /**
     * Always true, so the event checks in add and delete depend only on whether a listener was
     * set.
     */
    private static final boolean IS_SUPPORT_EVENTS = true;

    private final Map<String, Properties> destinations = new HashMap<>();
    private final Map<String, Properties> servers = new HashMap<>();

    private DestinationDataEventListener destinationDataEventListener;
    private ServerDataEventListener serverDataListener;


    @Override
    public Properties getDestinationProperties(String destinationName) {
        logger.debug("About to search destination [{}] in data provider: {}", destinationName, destinations);
        // Returns the stored Properties object itself; an unknown name logs a warning and gives
        // null.
        Properties props = destinations.get(destinationName);
        if (props != null) {
            logger.debug("Found destination properties for: [{}] -> {}", destinationName, props);
            return props;
        }
        logger.warn("No destination properties for destination: [{}]", destinationName);

        return null;
    }

    public void setDestinationDataEventListener(DestinationDataEventListener dataEventListener) {
        this.destinationDataEventListener = dataEventListener;
    }

    public boolean supportsEvents() {
        return IS_SUPPORT_EVENTS;
    }

    @Override
    public void addDestination(String destinationName, Properties properties) {
        // Checked before put, so only a replacement, not a first insert, fires the updated event.
        boolean exists = destinations.containsKey(destinationName);
        destinations.put(destinationName, properties);
        if (exists && destinationDataEventListener != null && supportsEvents()) {
            destinationDataEventListener.updated(destinationName);
            logger.debug("Destination updated notification fired for [{}]", destinationName);
        }
        logger.info("{} destination: [{}]", exists ? "Updated" : "Added", destinationName);
    }

    @Override
    public void deleteDestination(String destinationName) {
        // A name that is not present only logs a warning; no event is sent.
        if (destinations.containsKey(destinationName)) {
            destinations.remove(destinationName);
            if (destinationDataEventListener != null && supportsEvents()) {
            	 destinationDataEventListener.deleted(destinationName);
                 logger.debug("Destination deleted notification fired for [{}]", destinationName);
            }
            logger.info("Deleted destination: "+ destinationName);
        } else {
            logger.warn("Destination [{}] not found", destinationName);
        }
    }

    @Override
    public Properties getServerProperties(String serverName) {
        logger.debug("About to search server [{}] in data provider: {}", serverName, servers);
        // Same rule as for destinations: the stored object, or null with a warning.
        Properties props = servers.get(serverName);
        if (props != null) {
            logger.debug("Found server properties for: [{}] -> {}", serverName, props);
            return props;
        }
        logger.warn("No server properties for server: [{}]", serverName);

        return null;
    }

    public void setServerDataEventListener(ServerDataEventListener dataEventListener) {
        this.serverDataListener = dataEventListener;
    }

    @Override
    public void addServer(String serverName, Properties properties) {
        // As for destinations, only replacing an existing server entry notifies the listener.
        boolean exists = servers.containsKey(serverName);
        servers.put(serverName, properties);
        if (exists && serverDataListener != null && supportsEvents()) {
            serverDataListener.updated(serverName);
            logger.debug("Server updated notification fired for [{}]", serverName);
        }
        logger.info("{} server: [{}]", exists ? "Updated" : "Added", serverName);
    }

    @Override
    public void deleteServer(String serverName) {
        if (servers.containsKey(serverName)) {
            servers.remove(serverName);
            if (serverDataListener != null && supportsEvents()) {
            	serverDataListener.deleted(serverName);
                logger.debug("Server deleted notification fired for [{}]", serverName);
            }
            logger.info("Deleted server: [{}]", serverName);
        } else {
            logger.warn("Server [{}] not found", serverName);
        }
    }

    @Override
    public void clear() {
        // Listeners are dropped as well, so no events fire until the setters are called again.
        destinations.clear();
        destinationDataEventListener = null;
        servers.clear();
        serverDataListener = null;
    }
}
