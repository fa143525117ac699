package com.sap.conn.idoc.jco;

// Stand-in for SAP JCo/IDoc's JCoIDocHandlerFactory (library served by no registry): called members only.
public interface JCoIDocHandlerFactory {
}
