package com.sap.conn.jco.ext;

// Stand-in for SAP JCo's DestinationDataProvider (library served by no registry): called members only.
import java.util.Properties;

public interface DestinationDataProvider {
    Properties getDestinationProperties(String destinationName);
    void setDestinationDataEventListener(DestinationDataEventListener listener);
    boolean supportsEvents();
}
