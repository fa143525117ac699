package com.sap.conn.idoc;

// Stand-in for SAP IDoc's IDocSegment (library served by no registry): called members only.
import java.util.List;

public interface IDocSegment {
    String getType();
    IDocSegmentMetaData getSegmentMetaData();
    String getString(String fieldName);
    void setValue(String fieldName, String value);
    List<IDocSegment> getChildren();
    IDocSegment addChild(String type);
}
