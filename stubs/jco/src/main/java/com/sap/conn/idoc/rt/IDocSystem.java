package com.sap.conn.idoc.rt;

// Stand-in for SAP IDoc's IDoc repository of a SAP system (library served by no registry): called members only.
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.sap.conn.idoc.IDocRepository;
import com.sap.conn.idoc.IDocSegmentMetaData;

/** The IDoc types a system knows (root segments by type name) and their control record (EDI_DC40). */
public class IDocSystem implements IDocRepository {
    public static final SegmentMetaData CONTROL_RECORD = new SegmentMetaData("EDI_DC40", "IDoc Control Record for Interface to External System", true, 1, 1)
        .field("TABNAM", "CHAR", 10, "Name of Table Structure")
        .field("DOCNUM", "NUM", 16, "IDoc number")
        .field("IDOCTYP", "CHAR", 30, "Name of basic type")
        .field("CIMTYP", "CHAR", 30, "Extension")
        .field("MESTYP", "CHAR", 30, "Message Type")
        .field("SNDPRN", "CHAR", 10, "Partner Number of Sender")
        .field("RCVPRN", "CHAR", 10, "Partner Number of Receiver");

    private final Map<String, SegmentMetaData> types = new ConcurrentHashMap<>();

    public SegmentMetaData define(SegmentMetaData root) {
        types.put(root.getType(), root);
        return root;
    }

    public Map<String, SegmentMetaData> getTypes() { return types; }

    /**
     * Extension and releases are ignored in this stub; the SAP library picks metadata by all four.
     */
    public IDocSegmentMetaData getRootSegmentMetaData(String iDocType, String iDocTypeExtension, String systemRelease, String applicationRelease) {
        return types.get(iDocType);
    }

    public void removeRootSegmentMetaDataFromCache(String iDocType, String iDocTypeExtension, String systemRelease, String applicationRelease) { }

    public void clear() { }
}
