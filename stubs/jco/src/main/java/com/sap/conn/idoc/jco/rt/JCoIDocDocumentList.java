package com.sap.conn.idoc.jco.rt;

// Stand-in for SAP IDoc's JCoIDocDocumentList (library served by no registry): called members only.
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import com.sap.conn.idoc.IDocDocument;
import com.sap.conn.idoc.IDocDocumentIterator;
import com.sap.conn.idoc.IDocDocumentList;

public class JCoIDocDocumentList implements IDocDocumentList {
    private final String iDocType;
    private final List<IDocDocument> documents = new ArrayList<>();

    public JCoIDocDocumentList(String iDocType) { this.iDocType = iDocType; }

    public String getIDocType() { return iDocType; }
    public int size() { return documents.size(); }
    public IDocDocument get(int index) { return documents.get(index); }
    public void add(IDocDocument document) { documents.add(document); }

    public IDocDocumentIterator iterator() {
        final Iterator<IDocDocument> it = documents.iterator();
        return new IDocDocumentIterator() {
            public boolean hasNext() { return it.hasNext(); }
            public IDocDocument next() { return it.next(); }
        };
    }
}
