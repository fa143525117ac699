package com.sap.conn.idoc;

// Stand-in for SAP JCo/IDoc's IDocParseException (library served by no registry): called members only.
public class IDocParseException extends Exception {
}
