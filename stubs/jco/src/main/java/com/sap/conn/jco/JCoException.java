package com.sap.conn.jco;

// Stand-in for SAP JCo/IDoc's JCoException (library served by no registry): called members only.
public class JCoException extends Exception {
}
