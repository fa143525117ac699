package com.sap.conn.idoc.rt;

// Stand-in for SAP IDoc's segments of an IDoc (library served by no registry): called members only.
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.sap.conn.idoc.IDocFieldNotFoundException;
import com.sap.conn.idoc.IDocIllegalTypeException;
import com.sap.conn.idoc.IDocSegment;
import com.sap.conn.idoc.IDocSegmentMetaData;

public class DefaultSegment implements IDocSegment {
    private final SegmentMetaData metaData;
    final Map<String, String> values = new LinkedHashMap<>();
    private final List<IDocSegment> children = new ArrayList<>();

    public DefaultSegment(SegmentMetaData metaData) { this.metaData = metaData; }

    public String getType() { return metaData.getType(); }
    public IDocSegmentMetaData getSegmentMetaData() { return metaData; }
    public String getString(String fieldName) { return values.get(fieldName); }

    public void setValue(String fieldName, String value) {
        if (!metaData.hasField(fieldName)) throw new IDocFieldNotFoundException("Field " + fieldName + " not in segment " + getType());
        values.put(fieldName, value);
    }

    public List<IDocSegment> getChildren() { return children; }

    public IDocSegment addChild(String type) {
        SegmentMetaData child = metaData.childOfType(type);
        if (child == null) throw new IDocIllegalTypeException("Segment " + type + " is not a child of " + getType());
        DefaultSegment s = new DefaultSegment(child);
        children.add(s);
        return s;
    }
}
