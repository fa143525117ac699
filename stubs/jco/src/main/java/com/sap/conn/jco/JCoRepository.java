package com.sap.conn.jco;

// Stand-in for SAP JCo's JCoRepository (library served by no registry): called members only.
public interface JCoRepository {
    JCoFunctionTemplate getFunctionTemplate(String functionName) throws JCoException;
    String[] getCachedFunctionTemplateNames();
    void removeFunctionTemplateFromCache(String functionName);
    void clear();
}
