package com.sap.conn.jco;

// Stand-in for SAP JCo's JCoStructure (library served by no registry): called members only.
public interface JCoStructure extends JCoRecord {
}
