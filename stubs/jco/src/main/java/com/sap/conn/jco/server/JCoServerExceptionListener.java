package com.sap.conn.jco.server;

// Stand-in for SAP JCo's JCoServerExceptionListener (library served by no registry): called members only.
public interface JCoServerExceptionListener {
    void serverExceptionOccurred(JCoServer server, String connectionId, JCoServerContextInfo serverContext, Exception exception);
}
