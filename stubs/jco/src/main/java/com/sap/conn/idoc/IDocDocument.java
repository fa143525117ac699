package com.sap.conn.idoc;

// Stand-in for SAP JCo/IDoc's IDocDocument (library served by no registry): called members only.
public interface IDocDocument {
}
