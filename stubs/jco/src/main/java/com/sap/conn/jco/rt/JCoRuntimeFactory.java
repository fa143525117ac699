package com.sap.conn.jco.rt;

// Stand-in for SAP JCo's JCoRuntimeFactory (library served by no registry): called members only.
public final class JCoRuntimeFactory {
    private static Object runtime = new Object();

    private JCoRuntimeFactory() { }
}
