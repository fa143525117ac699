package com.sap.conn.jco;

// Stand-in for SAP JCo's JCoFunctionTemplate (library served by no registry): called members only.
public interface JCoFunctionTemplate {
    String getName();
    JCoFunction getFunction();
}
