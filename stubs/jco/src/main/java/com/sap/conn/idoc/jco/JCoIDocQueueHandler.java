package com.sap.conn.idoc.jco;

// Stand-in for SAP IDoc's JCoIDocQueueHandler (library served by no registry): called members only.
import com.sap.conn.idoc.IDocDocumentList;

public interface JCoIDocQueueHandler extends JCoIDocHandler {
    void handleRequest(JCoIDocServerContext serverContext, IDocDocumentList[] documentLists);
}
