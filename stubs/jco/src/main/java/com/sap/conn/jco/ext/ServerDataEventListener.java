package com.sap.conn.jco.ext;

// Stand-in for SAP JCo/IDoc's ServerDataEventListener (library served by no registry): called members only.
public interface ServerDataEventListener {
}
