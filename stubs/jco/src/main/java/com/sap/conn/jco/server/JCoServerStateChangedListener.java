package com.sap.conn.jco.server;

// Stand-in for SAP JCo's JCoServerStateChangedListener (library served by no registry): called members only.
public interface JCoServerStateChangedListener {
    void serverStateChangeOccurred(JCoServer server, JCoServerState oldState, JCoServerState newState);
}
