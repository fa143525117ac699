package com.sap.conn.jco.server;

// Stand-in for SAP JCo's JCoServerFactory (library served by no registry): called members only.
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.ext.Environment;

public final class JCoServerFactory {
    private static final Map<String, DefaultServer> SERVERS = new ConcurrentHashMap<>();

    private JCoServerFactory() { }

    /** The server configured under the name by the registered server data provider (one instance per name). */
    public static JCoServer getServer(String name) throws JCoException {
        DefaultServer server = SERVERS.get(name);
        if (server == null) {
            server = new DefaultServer(name, properties(name));
            SERVERS.put(name, server);
        }
        return server;
    }

    /** The server properties the registered server data provider gives for the name (RFC and IDoc servers). */
    public static Properties properties(String name) throws JCoException {
        Properties properties = Environment.getServerDataProvider() == null ? null
            : Environment.getServerDataProvider().getServerProperties(name);
        if (properties == null) {
            throw new JCoException(JCoException.JCO_ERROR_CONFIGURATION, "JCO_ERROR_CONFIGURATION",
                "Server configuration for " + name + " is not available");
        }
        return properties;
    }

    static void released(String name) { SERVERS.remove(name); }
}
