package com.sap.conn.jco.rt;

// Stand-in for SAP JCo's field and record metadata (defined by the test or example that plays the SAP system) (library served by no registry): called members only.
import java.util.ArrayList;
import java.util.List;

import com.sap.conn.jco.JCoMetaData;

/** The fields of a structure, table row or parameter list: name, type (CHAR, NUM, INT, STRUCTURE, TABLE ...), length, description. */
public class RecordMetaData implements JCoMetaData {
    public static final class FieldMetaData {
        final String name;
        final String type;
        final int length;
        final String description;
        final RecordMetaData record;
        boolean optional;

        FieldMetaData(String name, String type, int length, String description, RecordMetaData record) {
            this.name = name;
            this.type = type;
            this.length = length;
            this.description = description;
            this.record = record;
        }
    }

    private final String name;
    final List<FieldMetaData> fields = new ArrayList<>();

    public RecordMetaData(String name) { this.name = name; }

    public String getName() { return name; }

    public RecordMetaData field(String fieldName, String type, int length, String description) {
        fields.add(new FieldMetaData(fieldName, type, length, description, null));
        return this;
    }

    public RecordMetaData structure(String fieldName, RecordMetaData record, String description) {
        fields.add(new FieldMetaData(fieldName, "STRUCTURE", 0, description, record));
        return this;
    }

    public RecordMetaData table(String fieldName, RecordMetaData record, String description) {
        fields.add(new FieldMetaData(fieldName, "TABLE", 0, description, record));
        return this;
    }

    /** Marks the field added last as optional (parameter lists). */
    public RecordMetaData optional() {
        fields.get(fields.size() - 1).optional = true;
        return this;
    }

    FieldMetaData get(String fieldName) {
        for (FieldMetaData f : fields) {
            if (f.name.equals(fieldName)) return f;
        }
        throw new com.sap.conn.jco.JCoRuntimeException("Field " + fieldName + " not a member of " + name);
    }

    public boolean hasField(String fieldName) {
        for (FieldMetaData f : fields) {
            if (f.name.equals(fieldName)) return true;
        }
        return false;
    }

    public String getTypeAsString(String fieldName) { return get(fieldName).type; }
}
