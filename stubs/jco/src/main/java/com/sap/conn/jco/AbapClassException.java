package com.sap.conn.jco;

// Stand-in for SAP JCo/IDoc's AbapClassException (library served by no registry): called members only.
public class AbapClassException extends Exception {
}
