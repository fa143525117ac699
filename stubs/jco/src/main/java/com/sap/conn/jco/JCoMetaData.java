package com.sap.conn.jco;

// Stand-in for SAP JCo's JCoMetaData (library served by no registry): called members only.
public interface JCoMetaData {
    /** The record type (structure or table type) of the named field, or null for a plain field. */
    String getRecordTypeName(String fieldName);
    /** Whether the record has a field of that name. */
    boolean hasField(String fieldName);
    /** The type of the named field (CHAR, NUM, XSTRING, STRUCTURE, TABLE ...). */
    String getTypeAsString(String fieldName);
}
