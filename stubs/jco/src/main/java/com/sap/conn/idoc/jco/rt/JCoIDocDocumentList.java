package com.sap.conn.idoc.jco.rt;

// Stand-in for SAP JCo/IDoc's JCoIDocDocumentList (library served by no registry): called members only.
public class JCoIDocDocumentList {
}
