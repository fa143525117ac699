package com.sap.conn.idoc;

// Stand-in for SAP IDoc's IDocDocumentIterator (library served by no registry): called members only.
public interface IDocDocumentIterator {
    boolean hasNext();
    IDocDocument next();
}
