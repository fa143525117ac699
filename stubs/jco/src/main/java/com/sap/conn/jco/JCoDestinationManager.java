package com.sap.conn.jco;

// Stand-in for SAP JCo's JCoDestinationManager (library served by no registry): called members only.
import java.util.Properties;

import com.sap.conn.jco.ext.Environment;
import com.sap.conn.jco.rt.DefaultDestination;

public final class JCoDestinationManager {
    private JCoDestinationManager() { }

    /** The destination configured under the name by the registered destination data provider. */
    public static JCoDestination getDestination(String name) throws JCoException {
        Properties properties = Environment.getDestinationDataProvider() == null ? null
            : Environment.getDestinationDataProvider().getDestinationProperties(name);
        if (properties == null) {
            throw new JCoException(JCoException.JCO_ERROR_CONFIGURATION, "JCO_ERROR_CONFIGURATION",
                "Destination " + name + " does not exist");
        }
        return new DefaultDestination(name, properties);
    }
}
