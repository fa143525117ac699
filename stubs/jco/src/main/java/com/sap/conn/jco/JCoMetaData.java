package com.sap.conn.jco;

// Stand-in for SAP JCo/IDoc's JCoMetaData (library served by no registry): called members only.
public interface JCoMetaData {
}
