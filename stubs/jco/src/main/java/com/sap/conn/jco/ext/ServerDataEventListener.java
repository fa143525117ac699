package com.sap.conn.jco.ext;

// Stand-in for SAP JCo's ServerDataEventListener (library served by no registry): called members only.
public interface ServerDataEventListener {
    void updated(String serverName);
    void deleted(String serverName);
}
