package com.sap.conn.idoc;

// Stand-in for SAP IDoc's IDocParseException (library served by no registry): called members only.
public class IDocParseException extends Exception {
    public IDocParseException(String message) { super(message); }
}
