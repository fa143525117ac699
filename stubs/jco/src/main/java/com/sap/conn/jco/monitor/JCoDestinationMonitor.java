package com.sap.conn.jco.monitor;

// Stand-in for SAP JCo's JCoDestinationMonitor (library served by no registry): called members only.
public interface JCoDestinationMonitor {
}
