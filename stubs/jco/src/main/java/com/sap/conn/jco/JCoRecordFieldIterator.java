package com.sap.conn.jco;

// Stand-in for SAP JCo's JCoRecordFieldIterator (library served by no registry): called members only.
public interface JCoRecordFieldIterator {
    boolean hasNextField();
    JCoRecordField nextRecordField();
}
