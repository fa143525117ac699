package com.sap.conn.jco;

// Stand-in for SAP JCo's JCoField (library served by no registry): called members only.
public interface JCoField {
    String getName();
    String getDescription();
    String getTypeAsString();
    int getLength();
    String getString();
    Object getValue();
}
