package com.sap.conn.jco.server;

// Stand-in for SAP JCo/IDoc's JCoServerFunctionHandler (library served by no registry): called members only.
public interface JCoServerFunctionHandler {
}
