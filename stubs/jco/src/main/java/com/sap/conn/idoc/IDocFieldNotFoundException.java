package com.sap.conn.idoc;

// Stand-in for SAP JCo/IDoc's IDocFieldNotFoundException (library served by no registry): called members only.
public class IDocFieldNotFoundException extends Exception {
}
