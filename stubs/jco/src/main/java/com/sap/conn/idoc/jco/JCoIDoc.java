package com.sap.conn.idoc.jco;

// Stand-in for SAP JCo/IDoc's JCoIDoc (library served by no registry): called members only.
public class JCoIDoc {
}
