package com.sap.conn.idoc.jco.rt;

// Stand-in for SAP JCo/IDoc's DefaultJCoIDocServer (library served by no registry): called members only.
public class DefaultJCoIDocServer {
}
