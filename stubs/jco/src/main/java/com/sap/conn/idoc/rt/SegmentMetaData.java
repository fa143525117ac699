package com.sap.conn.idoc.rt;

// Stand-in for SAP IDoc's segment metadata (defined by the test or example that plays the SAP system) (library served by no registry): called members only.
import java.util.ArrayList;
import java.util.List;

import com.sap.conn.idoc.IDocRecordMetaData;
import com.sap.conn.idoc.IDocSegmentMetaData;

/** A segment type: its fields, occurrences and child segments. The root of an IDoc type has its type's name. */
public class SegmentMetaData implements IDocSegmentMetaData, IDocRecordMetaData {
    private final String type;
    private final String description;
    private final boolean mandatory;
    private final int min;
    private final int max;
    private final List<String[]> fields = new ArrayList<>();
    private final List<SegmentMetaData> children = new ArrayList<>();
    private String extension;

    public SegmentMetaData(String type, String description, boolean mandatory, int min, int max) {
        this.type = type;
        this.description = description;
        this.mandatory = mandatory;
        this.min = min;
        this.max = max;
    }

    public SegmentMetaData field(String name, String dataType, int length, String fieldDescription) {
        fields.add(new String[] {name, dataType, String.valueOf(length), fieldDescription});
        return this;
    }

    public SegmentMetaData child(SegmentMetaData child) {
        children.add(child);
        return this;
    }

    public SegmentMetaData extension(String extension) {
        this.extension = extension;
        return this;
    }

    SegmentMetaData childOfType(String childType) {
        for (SegmentMetaData c : children) {
            if (c.type.equals(childType)) return c;
        }
        return null;
    }

    boolean hasField(String name) {
        for (String[] f : fields) {
            if (f[0].equals(name)) return true;
        }
        return false;
    }

    public String getType() { return type; }
    public String getName() { return type; }
    public String getDescription() { return description; }
    public boolean isMandatory() { return mandatory; }
    public int getMinOccurrence() { return min; }
    public int getMaxOccurrence() { return max; }
    public int getNumChildren() { return children.size(); }
    public IDocSegmentMetaData[] getChildren() { return children.toArray(new IDocSegmentMetaData[0]); }
    public IDocRecordMetaData getRecordMetaData() { return this; }
    public String getIDocTypeExtension() { return extension; }
    public String getSystemRelease() { return null; }
    public String getApplicationRelease() { return null; }
    public int getNumFields() { return fields.size(); }
    public String getName(int index) { return fields.get(index)[0]; }
    public String getTypeAsString(int index) { return fields.get(index)[1]; }
    public int getLength(int index) { return Integer.parseInt(fields.get(index)[2]); }
    public String getDescription(int index) { return fields.get(index)[3]; }
}
