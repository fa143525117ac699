package com.sap.conn.idoc;

// Stand-in for SAP IDoc's IDocFieldNotFoundException (library served by no registry): called members only.
public class IDocFieldNotFoundException extends RuntimeException {
    public IDocFieldNotFoundException(String message) { super(message); }
}
