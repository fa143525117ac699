package com.sap.conn.jco;

// Stand-in for SAP JCo/IDoc's JCoStructure (library served by no registry): called members only.
public interface JCoStructure {
}
