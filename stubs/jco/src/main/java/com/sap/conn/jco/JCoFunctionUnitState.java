package com.sap.conn.jco;

// Stand-in for SAP JCo's JCoFunctionUnitState (library served by no registry): called members only.
public enum JCoFunctionUnitState { NOT_FOUND, IN_PROCESS, COMMITTED, ROLLED_BACK, CONFIRMED }
