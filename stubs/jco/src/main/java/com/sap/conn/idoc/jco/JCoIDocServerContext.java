package com.sap.conn.idoc.jco;

// Stand-in for SAP IDoc's JCoIDocServerContext (library served by no registry): called members only.
import com.sap.conn.jco.server.JCoServerContext;

public interface JCoIDocServerContext {
    JCoServerContext getJCoServerContext();
}
