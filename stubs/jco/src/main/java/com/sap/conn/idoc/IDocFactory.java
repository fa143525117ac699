package com.sap.conn.idoc;

// Stand-in for SAP IDoc's IDocFactory (library served by no registry): called members only.
public interface IDocFactory {
    IDocDocument createIDocDocument(IDocRepository repository, String iDocType, String iDocTypeExtension, String systemRelease, String applicationRelease);
    IDocXMLProcessor getIDocXMLProcessor();
}
