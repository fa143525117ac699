package com.sap.conn.idoc.jco.rt;

// Stand-in for SAP IDoc's JCoIDocDocument (library served by no registry): called members only.
import java.util.HashMap;
import java.util.Map;

import com.sap.conn.idoc.IDocDocument;
import com.sap.conn.idoc.IDocRecordMetaData;
import com.sap.conn.idoc.IDocSegment;
import com.sap.conn.idoc.rt.DefaultSegment;
import com.sap.conn.idoc.rt.IDocSystem;
import com.sap.conn.idoc.rt.SegmentMetaData;

/** An IDoc: its control record values and its segments (children of the root segment). */
public class JCoIDocDocument implements IDocDocument {
    private final SegmentMetaData root;
    private final String extension;
    private final DefaultSegment rootSegment;
    private final Map<String, String> control = new HashMap<>();

    public JCoIDocDocument(SegmentMetaData root, String extension) {
        this.root = root;
        this.extension = extension;
        this.rootSegment = new DefaultSegment(root);
        control.put("TABNAM", getTableStructureName());
        control.put("IDOCTYP", root.getType());
        if (extension != null) control.put("CIMTYP", extension);
    }

    public String getIDocType() { return root.getType(); }
    public String getIDocTypeExtension() { return extension; }
    public String getTableStructureName() { return IDocSystem.CONTROL_RECORD.getType(); }
    public IDocRecordMetaData getRecordMetaData() { return IDocSystem.CONTROL_RECORD; }
    public IDocSegment getRootSegment() { return rootSegment; }
    public String getControlValue(String fieldName) { return control.get(fieldName); }
    public void setControlValue(String fieldName, String value) { control.put(fieldName, value); }
}
