package com.sap.conn.idoc;

// Stand-in for SAP IDoc's IDocDocumentList (library served by no registry): called members only.
public interface IDocDocumentList {
    String getIDocType();
    int size();
    IDocDocument get(int index);
    void add(IDocDocument document);
    IDocDocumentIterator iterator();
}
