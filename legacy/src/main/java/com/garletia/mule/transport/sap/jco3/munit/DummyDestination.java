package com.garletia.mule.transport.sap.jco3.munit;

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

import java.util.Properties;

/**
 * JCoDestination implementation whose methods do nothing and only return dummy values.
 */
public class DummyDestination implements JCoDestination {

  public DummyDestination() {}

  /**
   * Every connection, host and logon getter returns null, so callers must tolerate null for each
   * property.
   */
  @Override
  public String getDestinationName() {
    return null;
  }

  @Override
  public String getDestinationID() {
    return null;
  }

  @Override
  public char getType() {
    // The type is the zero char, which matches no real destination type letter.
    return 0;
  }

  @Override
  public String getApplicationServerHost() {
    return null;
  }

  @Override
  public String getSAPRouterString() {
    return null;
  }

  @Override
  public String getGatewayHost() {
    return null;
  }

  @Override
  public String getGatewayService() {
    return null;
  }

  @Override
  public String getSystemNumber() {
    return null;
  }

  @Override
  public String getLogonGroup() {
    return null;
  }

  @Override
  public String getMessageServerHost() {
    return null;
  }

  @Override
  public String getMessageServerService() {
    return null;
  }

  @Override
  public String getR3Name() {
    return null;
  }

  @Override
  public String getTPHost() {
    return null;
  }

  @Override
  public String getTPName() {
    return null;
  }

  @Override
  public String getSncLibrary() {
    return null;
  }

  @Override
  public String getSncMode() {
    return null;
  }

  @Override
  public String getSncMyName() {
    return null;
  }

  @Override
  public String getSncPartnerName() {
    return null;
  }

  @Override
  public String getSncQOP() {
    return null;
  }

  @Override
  public String getSncSSO() {
    return null;
  }

  @Override
  public String getAliasUser() {
    return null;
  }

  @Override
  public String getClient() {
    return null;
  }

  @Override
  public String getLanguage() {
    return null;
  }

  @Override
  public String getUser() {
    return null;
  }

  @Override
  public String getLogonCheck() {
    return null;
  }

  @Override
  public String getExternalIDData() {
    return null;
  }

  @Override
  public String getExternalIDType() {
    return null;
  }

  /**
   * The pool and timing settings all return 0.
   */
  @Override
  public int getPeakLimit() {
    return 0;
  }

  @Override
  public int getPoolCapacity() {
    return 0;
  }

  @Override
  public long getExpirationTime() {
    return 0;
  }

  @Override
  public long getExpirationCheckPeriod() {
    return 0;
  }

  @Override
  public long getMaxGetClientTime() {
    return 0;
  }

  @Override
  public Properties getProperties() {
    // getProperties returns null rather than an empty Properties, so iterating over it fails.
    return null;
  }

  @Override
  public JCoAttributes getAttributes() throws JCoException {
    return null;
  }

  @Override
  public JCoRepository getRepository() throws JCoException {
    // getRepository returns null, so any lookup of function metadata through this destination gets
    // nothing.
    return null;
  }

  @Override
  public String getRepositoryUser() {
    return null;
  }

  @Override
  public JCoCustomDestination createCustomDestination() {
    return null;
  }

  /**
   * Confirming a TID or a function unit does nothing and never throws.
   */
  @Override
  public void confirmTID(String s) throws JCoException {

  }

  @Override
  public String createTID() throws JCoException {
    // createTID returns null, so no transaction ID is ever issued.
    return null;
  }

  @Override
  public void confirmFunctionUnit(JCoUnitIdentifier jCoUnitIdentifier) throws JCoException {

  }

  @Override
  public JCoFunctionUnitState getFunctionUnitState(JCoUnitIdentifier jCoUnitIdentifier) throws JCoException {
    // The unit state is null rather than a JCoFunctionUnitState value, so a switch over it throws.
    return null;
  }

  @Override
  public void setThroughput(JCoThroughput jCoThroughput) {

  }

  @Override
  public JCoThroughput getThroughput() {
    return null;
  }

  @Override
  public void removeThroughput() {

  }

  /**
   * ping neither connects nor throws, while isValid still reports false.
   */
  @Override
  public void ping() throws JCoException {

  }

  @Override
  public boolean isValid() {
    return false;
  }

  /**
   * Password changes are accepted and ignored.
   */
  @Override
  public void changePassword(String s, String s1) throws JCoException {

  }

  @Override
  public JCoDestinationMonitor getMonitor() throws JCoRuntimeException {
    // Both monitor getters return null.
    return null;
  }

  @Override
  public JCoDestinationMonitor getRepositoryDestinationMonitor() {
    return null;
  }
}
