package com.sap.conn.jco;

// Stand-in for SAP JCo's AbapClassException (library served by no registry): called members only.
public class AbapClassException extends JCoException {
    public AbapClassException(String key, String message) { super(JCO_ERROR_ABAP_EXCEPTION, key, message); }
}
