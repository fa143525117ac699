package com.sap.conn.jco.server;

// Stand-in for SAP JCo's JCoServerTIDHandler (library served by no registry): called members only.
public interface JCoServerTIDHandler {
    boolean checkTID(JCoServerContext serverContext, String tid);
    void commit(JCoServerContext serverContext, String tid);
    void rollback(JCoServerContext serverContext, String tid);
    void confirmTID(JCoServerContext serverContext, String tid);
}
