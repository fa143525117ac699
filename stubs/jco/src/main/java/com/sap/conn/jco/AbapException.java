package com.sap.conn.jco;

// Stand-in for SAP JCo/IDoc's AbapException (library served by no registry): called members only.
public class AbapException extends Exception {
}
