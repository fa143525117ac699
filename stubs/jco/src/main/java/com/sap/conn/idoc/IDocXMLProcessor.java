package com.sap.conn.idoc;

// Stand-in for SAP IDoc's IDocXMLProcessor (library served by no registry): called members only.
public interface IDocXMLProcessor {
    /** Fields the IDoc's metadata does not know are skipped instead of failing the parse. */
    int PARSE_IGNORE_UNKNOWN_FIELDS = 1;
}
