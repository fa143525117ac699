package com.sap.conn.jco.server;

// Stand-in for SAP JCo's JCoServerContext (library served by no registry): called members only.
import com.sap.conn.jco.JCoUnitIdentifier;

public interface JCoServerContext extends JCoServerContextInfo {
    JCoUnitIdentifier getUnitIdentifier();

    boolean isTransactional();
}
