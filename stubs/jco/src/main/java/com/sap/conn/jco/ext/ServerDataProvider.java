package com.sap.conn.jco.ext;

// Stand-in for SAP JCo/IDoc's ServerDataProvider (library served by no registry): called members only.
public interface ServerDataProvider {
}
