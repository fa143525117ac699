package com.sap.conn.idoc.jco.rt;

// Stand-in for SAP JCo/IDoc's JCoIDocDocument (library served by no registry): called members only.
public class JCoIDocDocument {
}
