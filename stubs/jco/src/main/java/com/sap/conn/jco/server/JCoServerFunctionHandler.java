package com.sap.conn.jco.server;

// Stand-in for SAP JCo's JCoServerFunctionHandler (library served by no registry): called members only.
import com.sap.conn.jco.AbapClassException;
import com.sap.conn.jco.AbapException;
import com.sap.conn.jco.JCoFunction;

public interface JCoServerFunctionHandler {
    void handleRequest(JCoServerContext serverContext, JCoFunction function) throws AbapException, AbapClassException;
}
