package com.sap.conn.jco.ext;

// Stand-in for SAP JCo's ServerDataProvider (library served by no registry): called members only.
import java.util.Properties;

public interface ServerDataProvider {
    Properties getServerProperties(String serverName);
    void setServerDataEventListener(ServerDataEventListener listener);
    boolean supportsEvents();
}
