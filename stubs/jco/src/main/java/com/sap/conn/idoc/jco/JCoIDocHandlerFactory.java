package com.sap.conn.idoc.jco;

// Stand-in for SAP IDoc's JCoIDocHandlerFactory (library served by no registry): called members only.
public interface JCoIDocHandlerFactory {
    /** A JCoIDocHandler or a JCoIDocQueueHandler. */
    JCoIDocHandler getIDocHandler(JCoIDocServerContext serverContext);
}
