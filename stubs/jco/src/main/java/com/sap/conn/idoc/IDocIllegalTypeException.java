package com.sap.conn.idoc;

// Stand-in for SAP IDoc's IDocIllegalTypeException (library served by no registry): called members only.
public class IDocIllegalTypeException extends RuntimeException {
    public IDocIllegalTypeException(String message) { super(message); }
}
