package com.sap.conn.jco;

// Stand-in for SAP JCo's JCoRecordField (library served by no registry): called members only.
public interface JCoRecordField extends JCoField {
    boolean isStructure();
    boolean isTable();
    JCoStructure getStructure();
    JCoTable getTable();
}
