package com.sap.conn.idoc;

// Stand-in for SAP IDoc's IDocConversionException (library served by no registry): called members only.
public class IDocConversionException extends RuntimeException {
    public IDocConversionException(String message) { super(message); }
}
