package com.sap.conn.idoc;

// Stand-in for SAP IDoc's IDocDocument (library served by no registry): called members only.
public interface IDocDocument {
    String getIDocType();
    String getIDocTypeExtension();
    String getTableStructureName();
    IDocRecordMetaData getRecordMetaData();
    IDocSegment getRootSegment();
    String getControlValue(String fieldName);
    void setControlValue(String fieldName, String value);
}
