package com.sap.conn.jco.server;

// Stand-in for SAP JCo's JCoServerState (library served by no registry): called members only.
public enum JCoServerState { STOPPED, STARTED, ALIVE, STOPPING, DEAD }
