package com.sap.conn.jco;

// Stand-in for SAP JCo's JCoTraceListener (library served by no registry): called members only.
public interface JCoTraceListener {
    void trace(int level, String message);
}
