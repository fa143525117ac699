package com.sap.conn.jco;

// Stand-in for SAP JCo/IDoc's JCoTable (library served by no registry): called members only.
public interface JCoTable {
}
