package com.sap.conn.idoc.jco;

// Stand-in for SAP JCo/IDoc's JCoIDocServerContext (library served by no registry): called members only.
public interface JCoIDocServerContext {
}
