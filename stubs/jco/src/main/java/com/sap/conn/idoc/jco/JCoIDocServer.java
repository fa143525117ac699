package com.sap.conn.idoc.jco;

// Stand-in for SAP IDoc's JCoIDocServer (library served by no registry): called members only.
import com.sap.conn.jco.server.JCoServer;

public interface JCoIDocServer extends JCoServer {
    void setIDocHandlerFactory(JCoIDocHandlerFactory factory);
}
