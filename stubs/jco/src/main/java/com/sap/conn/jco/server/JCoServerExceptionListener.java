package com.sap.conn.jco.server;

// Stand-in for SAP JCo/IDoc's JCoServerExceptionListener (library served by no registry): called members only.
public interface JCoServerExceptionListener {
}
