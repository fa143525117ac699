package com.sap.conn.jco.ext;

// Stand-in for SAP JCo/IDoc's Environment (library served by no registry): called members only.
public class Environment {
}
