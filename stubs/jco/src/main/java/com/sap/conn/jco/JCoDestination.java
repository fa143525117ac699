package com.sap.conn.jco;

// Stand-in for SAP JCo's JCoDestination (members as the transport's test destination implements them) (library served by no registry): called members only.
import java.util.Properties;

import com.sap.conn.jco.monitor.JCoDestinationMonitor;

public interface JCoDestination {
    String getDestinationName();
    String getDestinationID();
    char getType();
    String getApplicationServerHost();
    String getSAPRouterString();
    String getGatewayHost();
    String getGatewayService();
    String getSystemNumber();
    String getLogonGroup();
    String getMessageServerHost();
    String getMessageServerService();
    String getR3Name();
    String getTPHost();
    String getTPName();
    String getSncLibrary();
    String getSncMode();
    String getSncMyName();
    String getSncPartnerName();
    String getSncQOP();
    String getSncSSO();
    String getAliasUser();
    String getClient();
    String getLanguage();
    String getUser();
    String getLogonCheck();
    String getExternalIDData();
    String getExternalIDType();
    int getPeakLimit();
    int getPoolCapacity();
    long getExpirationTime();
    long getExpirationCheckPeriod();
    long getMaxGetClientTime();
    Properties getProperties();
    JCoAttributes getAttributes() throws JCoException;
    JCoRepository getRepository() throws JCoException;
    String getRepositoryUser();
    JCoCustomDestination createCustomDestination();
    void confirmTID(String tid) throws JCoException;
    String createTID() throws JCoException;
    void confirmFunctionUnit(JCoUnitIdentifier unitIdentifier) throws JCoException;
    JCoFunctionUnitState getFunctionUnitState(JCoUnitIdentifier unitIdentifier) throws JCoException;
    void setThroughput(JCoThroughput throughput);
    JCoThroughput getThroughput();
    void removeThroughput();
    void ping() throws JCoException;
    boolean isValid();
    void changePassword(String oldPassword, String newPassword) throws JCoException;
    JCoDestinationMonitor getMonitor() throws JCoRuntimeException;
    JCoDestinationMonitor getRepositoryDestinationMonitor();
}
