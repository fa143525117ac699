package com.sap.conn.idoc.jco;

// Stand-in for SAP JCo/IDoc's JCoIDocQueueHandler (library served by no registry): called members only.
public interface JCoIDocQueueHandler {
}
