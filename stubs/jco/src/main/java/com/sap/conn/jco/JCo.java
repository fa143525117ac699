package com.sap.conn.jco;

// Stand-in for SAP JCo/IDoc's JCo (library served by no registry): called members only.
public class JCo {
}
