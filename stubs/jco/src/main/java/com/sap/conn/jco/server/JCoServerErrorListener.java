package com.sap.conn.jco.server;

// Stand-in for SAP JCo's JCoServerErrorListener (library served by no registry): called members only.
public interface JCoServerErrorListener {
    void serverErrorOccurred(JCoServer server, String connectionId, JCoServerContextInfo serverContext, Error error);
}
