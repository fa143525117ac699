package com.sap.conn.jco.server;

// Stand-in for SAP JCo's JCoServerContextInfo (library served by no registry): called members only.
public interface JCoServerContextInfo {
    String getTID();
}
