package com.sap.conn.jco.rt;

// Stand-in for SAP JCo/IDoc's AbapFunction (library served by no registry): called members only.
public class AbapFunction {
}
