package com.sap.conn.jco.server;

// Stand-in for SAP JCo's JCoServerFunctionHandlerFactory (library served by no registry): called members only.
public interface JCoServerFunctionHandlerFactory {
    JCoServerFunctionHandler getCallHandler(JCoServerContext serverContext, String functionName);
}
