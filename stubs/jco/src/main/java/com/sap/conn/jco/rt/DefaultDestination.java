package com.sap.conn.jco.rt;

// Stand-in for SAP JCo's destinations (a logon to the SAP system named by jco.client.ashost) (library served by no registry): called members only.
import java.util.Properties;

import com.sap.conn.jco.JCoAttributes;
import com.sap.conn.jco.JCoCustomDestination;
import com.sap.conn.jco.JCoDestination;
import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.JCoFunctionUnitState;
import com.sap.conn.jco.JCoRepository;
import com.sap.conn.jco.JCoRuntimeException;
import com.sap.conn.jco.JCoThroughput;
import com.sap.conn.jco.JCoUnitIdentifier;
import com.sap.conn.jco.monitor.JCoDestinationMonitor;

public class DefaultDestination implements JCoDestination {
    private final String name;
    private final Properties properties;
    volatile boolean stateful;

    public DefaultDestination(String name, Properties properties) {
        this.name = name;
        this.properties = properties;
    }

    static DefaultDestination of(JCoDestination destination) {
        if (destination instanceof DefaultDestination) return (DefaultDestination) destination;
        throw new JCoRuntimeException("Not a destination of this runtime: " + destination);
    }

    public static void beginContext(JCoDestination destination) { of(destination).stateful = true; }

    public static void endContext(JCoDestination destination) { of(destination).stateful = false; }

    /** The system, after the logon check. */
    SapSystem connect() throws JCoException {
        SapSystem system = SapSystem.lookup(getApplicationServerHost());
        system.checkLogon(getUser(), properties.getProperty("jco.client.passwd"));
        return system;
    }

    private String property(String key) { return properties.getProperty(key); }

    public String getDestinationName() { return name; }
    public String getDestinationID() { return name; }
    public char getType() { return '3'; }
    public String getApplicationServerHost() { return property("jco.client.ashost"); }
    public String getSAPRouterString() { return property("jco.client.saprouter"); }
    public String getGatewayHost() { return property("jco.client.gwhost"); }
    public String getGatewayService() { return property("jco.client.gwserv"); }
    public String getSystemNumber() { return property("jco.client.sysnr"); }
    public String getLogonGroup() { return property("jco.client.group"); }
    public String getMessageServerHost() { return property("jco.client.mshost"); }
    public String getMessageServerService() { return property("jco.client.msserv"); }
    public String getR3Name() { return property("jco.client.r3name"); }
    public String getTPHost() { return property("jco.client.tphost"); }
    public String getTPName() { return property("jco.client.tpname"); }
    public String getSncLibrary() { return property("jco.client.snc_lib"); }
    public String getSncMode() { return property("jco.client.snc_mode"); }
    public String getSncMyName() { return property("jco.client.snc_myname"); }
    public String getSncPartnerName() { return property("jco.client.snc_partnername"); }
    public String getSncQOP() { return property("jco.client.snc_qop"); }
    public String getSncSSO() { return property("jco.client.snc_sso"); }
    public String getAliasUser() { return property("jco.client.alias_user"); }
    public String getClient() { return property("jco.client.client"); }
    public String getLanguage() { return property("jco.client.lang"); }
    public String getUser() { return property("jco.client.user"); }
    public String getLogonCheck() { return property("jco.client.lcheck"); }
    public String getExternalIDData() { return property("jco.client.extid_data"); }
    public String getExternalIDType() { return property("jco.client.extid_type"); }
    public int getPeakLimit() { return Integer.parseInt(properties.getProperty("jco.destination.peak_limit", "0")); }
    public int getPoolCapacity() { return Integer.parseInt(properties.getProperty("jco.destination.pool_capacity", "0")); }
    public long getExpirationTime() { return Long.parseLong(properties.getProperty("jco.destination.expiration_time", "0")); }
    public long getExpirationCheckPeriod() { return 0; }
    public long getMaxGetClientTime() { return 0; }
    public Properties getProperties() { return properties; }
    public JCoAttributes getAttributes() throws JCoException { connect(); return new JCoAttributes() { }; }
    public JCoRepository getRepository() throws JCoException { return connect().getRepository(); }
    public String getRepositoryUser() { return getUser(); }
    public JCoCustomDestination createCustomDestination() { return new JCoCustomDestination() { }; }
    public void confirmTID(String tid) throws JCoException { connect().confirmTid(tid); }
    public String createTID() throws JCoException { return connect().createTid(); }
    /**
     * Unit calls only check logon; JCo confirms and queries units in the SAP system.
     */
    public void confirmFunctionUnit(JCoUnitIdentifier unitIdentifier) throws JCoException { connect(); }
    public JCoFunctionUnitState getFunctionUnitState(JCoUnitIdentifier unitIdentifier) throws JCoException { connect(); return JCoFunctionUnitState.NOT_FOUND; }
    /**
     * Throughput is ignored and getThroughput gives null, unlike JCo.
     */
    public void setThroughput(JCoThroughput throughput) { }
    public JCoThroughput getThroughput() { return null; }
    public void removeThroughput() { }
    public void ping() throws JCoException { connect(); }
    /**
     * Always true; JCo invalidates destinations whose data changed.
     */
    public boolean isValid() { return true; }
    /**
     * Always throws; JCo changes the password in the SAP system.
     */
    public void changePassword(String oldPassword, String newPassword) throws JCoException { throw new JCoException(JCoException.JCO_ERROR_CONFIGURATION, "JCO_ERROR_CONFIGURATION", "Not supported"); }
    public JCoDestinationMonitor getMonitor() { return new JCoDestinationMonitor() { }; }
    public JCoDestinationMonitor getRepositoryDestinationMonitor() { return getMonitor(); }
}
