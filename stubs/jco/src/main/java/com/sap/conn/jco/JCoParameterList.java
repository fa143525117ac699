package com.sap.conn.jco;

// Stand-in for SAP JCo's JCoParameterList (library served by no registry): called members only.
public interface JCoParameterList extends JCoRecord {
    JCoParameterFieldIterator getParameterFieldIterator();
}
