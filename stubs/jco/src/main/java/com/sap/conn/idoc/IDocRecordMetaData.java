package com.sap.conn.idoc;

// Stand-in for SAP IDoc's IDocRecordMetaData (library served by no registry): called members only.
public interface IDocRecordMetaData {
    int getNumFields();
    String getName(int index);
    String getDescription(int index);
    int getLength(int index);
    String getTypeAsString(int index);
}
