package com.sap.conn.jco;

// Stand-in for SAP JCo's JCoUnitIdentifier (library served by no registry): called members only.
public interface JCoUnitIdentifier {
    String getID();
}
