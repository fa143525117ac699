package com.sap.conn.jco;

// Stand-in for SAP JCo's JCoTable (library served by no registry): called members only.
public interface JCoTable extends JCoRecord {
    void appendRow();
    void setRow(int row);
    int getNumRows();
    void deleteAllRows();
}
