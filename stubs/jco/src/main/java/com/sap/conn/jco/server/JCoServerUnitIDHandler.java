package com.sap.conn.jco.server;

// Stand-in for SAP JCo's JCoServerUnitIDHandler (library served by no registry): called members only.
import com.sap.conn.jco.JCoFunctionUnitState;
import com.sap.conn.jco.JCoUnitIdentifier;

public interface JCoServerUnitIDHandler {
    boolean checkUnitID(JCoServerContext serverContext, JCoUnitIdentifier unitIdentifier);
    void commit(JCoServerContext serverContext, JCoUnitIdentifier unitIdentifier);
    void rollback(JCoServerContext serverContext, JCoUnitIdentifier unitIdentifier);
    void confirmUnitID(JCoServerContext serverContext, JCoUnitIdentifier unitIdentifier);
    JCoFunctionUnitState getFunctionUnitState(JCoServerContext serverContext, JCoUnitIdentifier unitIdentifier);
    void execute(JCoServerContext serverContext);
}
