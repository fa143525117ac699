package com.sap.conn.jco;

// Stand-in for SAP JCo's JCoCustomDestination (library served by no registry): called members only.
public interface JCoCustomDestination {
}
