package com.sap.conn.idoc;

// Stand-in for SAP JCo/IDoc's IDocConversionException (library served by no registry): called members only.
public class IDocConversionException extends Exception {
}
