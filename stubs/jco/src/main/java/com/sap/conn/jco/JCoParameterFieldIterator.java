package com.sap.conn.jco;

// Stand-in for SAP JCo's JCoParameterFieldIterator (library served by no registry): called members only.
public interface JCoParameterFieldIterator {
    boolean hasNextField();
    JCoParameterField nextParameterField();
}
