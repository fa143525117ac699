package com.sap.conn.jco;

// Stand-in for SAP JCo's JCoMetaData (library served by no registry): called members only.
public interface JCoMetaData {
    /** Whether the record has a field of that name. */
    boolean hasField(String fieldName);
    /** The type of the named field (CHAR, NUM, XSTRING, STRUCTURE, TABLE ...). */
    String getTypeAsString(String fieldName);
}
