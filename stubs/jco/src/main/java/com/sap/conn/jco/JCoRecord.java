package com.sap.conn.jco;

// Stand-in for SAP JCo's JCoRecord (library served by no registry): called members only.
public interface JCoRecord {
    JCoMetaData getMetaData();
    Object getValue(String name);
    String getString(String name);
    void setValue(String name, String value);
    void setValue(String name, Object value);
    JCoStructure getStructure(String name);
    JCoTable getTable(String name);
    JCoRecordFieldIterator getRecordFieldIterator();
    String toXML();
    /** Copies the values of the fields both records have. */
    void copyFrom(JCoRecord record);
}
