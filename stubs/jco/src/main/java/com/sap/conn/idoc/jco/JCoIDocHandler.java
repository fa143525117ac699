package com.sap.conn.idoc.jco;

// Stand-in for SAP IDoc's JCoIDocHandler (library served by no registry): called members only.
import com.sap.conn.idoc.IDocDocumentList;
import com.sap.conn.jco.server.JCoServerContext;

public interface JCoIDocHandler {
    void handleRequest(JCoServerContext serverContext, IDocDocumentList documentList);
}
