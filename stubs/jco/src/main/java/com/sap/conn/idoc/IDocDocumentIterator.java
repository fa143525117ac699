package com.sap.conn.idoc;

// Stand-in for SAP JCo/IDoc's IDocDocumentIterator (library served by no registry): called members only.
public interface IDocDocumentIterator {
}
