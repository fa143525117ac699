package com.sap.conn.idoc;

// Stand-in for SAP JCo/IDoc's IDocMetaDataUnavailableException (library served by no registry): called members only.
public class IDocMetaDataUnavailableException extends Exception {
}
