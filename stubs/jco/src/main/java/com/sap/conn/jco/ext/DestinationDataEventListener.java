package com.sap.conn.jco.ext;

// Stand-in for SAP JCo's DestinationDataEventListener (library served by no registry): called members only.
public interface DestinationDataEventListener {
    void updated(String destinationName);
    void deleted(String destinationName);
}
