package com.sap.conn.idoc;

// Stand-in for SAP JCo/IDoc's IDocIllegalTypeException (library served by no registry): called members only.
public class IDocIllegalTypeException extends Exception {
}
