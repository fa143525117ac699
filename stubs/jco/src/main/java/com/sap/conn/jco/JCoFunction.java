package com.sap.conn.jco;

// Stand-in for SAP JCo's JCoFunction (library served by no registry): called members only.
public interface JCoFunction {
    String getName();
    JCoParameterList getImportParameterList();
    JCoParameterList getExportParameterList();
    JCoParameterList getChangingParameterList();
    JCoParameterList getTableParameterList();
    AbapException[] getExceptionList();
    void execute(JCoDestination destination) throws JCoException;
    void execute(JCoDestination destination, String tid) throws JCoException;
    void execute(JCoDestination destination, String tid, String queueName) throws JCoException;
    String toXML();
}
