package com.sap.conn.jco.server;

// Stand-in for SAP JCo/IDoc's DefaultServerHandlerFactory (library served by no registry): called members only.
public class DefaultServerHandlerFactory {
}
