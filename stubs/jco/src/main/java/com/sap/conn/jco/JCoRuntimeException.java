package com.sap.conn.jco;

// Stand-in for SAP JCo's JCoRuntimeException (library served by no registry): called members only.
public class JCoRuntimeException extends RuntimeException {
    public JCoRuntimeException(String message) { super(message); }
}
