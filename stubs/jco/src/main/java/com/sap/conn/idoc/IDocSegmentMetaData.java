package com.sap.conn.idoc;

// Stand-in for SAP JCo/IDoc's IDocSegmentMetaData (library served by no registry): called members only.
public interface IDocSegmentMetaData {
}
