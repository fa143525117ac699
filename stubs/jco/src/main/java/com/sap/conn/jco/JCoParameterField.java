package com.sap.conn.jco;

// Stand-in for SAP JCo's JCoParameterField (library served by no registry): called members only.
public interface JCoParameterField extends JCoRecordField {
    boolean isOptional();
}
