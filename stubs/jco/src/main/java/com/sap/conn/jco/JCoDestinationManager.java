package com.sap.conn.jco;

// Stand-in for SAP JCo/IDoc's JCoDestinationManager (library served by no registry): called members only.
public class JCoDestinationManager {
}
