package com.sap.conn.jco.server;

// Stand-in for SAP JCo/IDoc's JCoServerFactory (library served by no registry): called members only.
public class JCoServerFactory {
}
