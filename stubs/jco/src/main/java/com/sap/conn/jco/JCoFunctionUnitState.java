package com.sap.conn.jco;

// Stand-in for SAP JCo/IDoc's JCoFunctionUnitState (library served by no registry): called members only.
public enum JCoFunctionUnitState {
}
