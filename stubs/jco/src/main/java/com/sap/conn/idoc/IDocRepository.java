package com.sap.conn.idoc;

// Stand-in for SAP IDoc's IDocRepository (library served by no registry): called members only.
public interface IDocRepository {
    IDocSegmentMetaData getRootSegmentMetaData(String iDocType, String iDocTypeExtension, String systemRelease, String applicationRelease);
    void removeRootSegmentMetaDataFromCache(String iDocType, String iDocTypeExtension, String systemRelease, String applicationRelease);
    void clear();
}
