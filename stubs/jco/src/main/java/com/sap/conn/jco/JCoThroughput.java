package com.sap.conn.jco;

// Stand-in for SAP JCo's JCoThroughput (library served by no registry): called members only.
public interface JCoThroughput {
}
