package com.sap.conn.idoc;

// Stand-in for SAP IDoc's IDocSegmentMetaData (library served by no registry): called members only.
public interface IDocSegmentMetaData {
    String getType();
    String getName();
    String getDescription();
    boolean isMandatory();
    int getMinOccurrence();
    int getMaxOccurrence();
    int getNumChildren();
    IDocSegmentMetaData[] getChildren();
    IDocRecordMetaData getRecordMetaData();
    String getIDocTypeExtension();
    String getSystemRelease();
    String getApplicationRelease();
}
