package com.sap.conn.jco.rt;

// Stand-in for SAP JCo's structures, tables and parameter lists (library served by no registry): called members only.
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.sap.conn.jco.JCoMetaData;
import com.sap.conn.jco.JCoParameterField;
import com.sap.conn.jco.JCoParameterFieldIterator;
import com.sap.conn.jco.JCoParameterList;
import com.sap.conn.jco.JCoRecordFieldIterator;
import com.sap.conn.jco.JCoStructure;
import com.sap.conn.jco.JCoTable;

/**
 * A record of values described by its metadata: a structure or parameter list has one row, a table any number
 * (appendRow adds one and makes it current). Structure and table fields hold nested records.
 */
public class DefaultRecord implements JCoStructure, JCoTable, JCoParameterList {
    private final RecordMetaData metaData;
    private final boolean table;
    private final List<Map<String, Object>> rows = new ArrayList<>();
    private int row = -1;

    public DefaultRecord(RecordMetaData metaData, boolean table) {
        this.metaData = metaData;
        this.table = table;
        if (!table) appendRow();
    }

    public JCoMetaData getMetaData() { return metaData; }

    private Map<String, Object> current() {
        if (row < 0 || row >= rows.size()) throw new com.sap.conn.jco.JCoRuntimeException("No current row in " + metaData.getName());
        return rows.get(row);
    }

    public Object getValue(String name) {
        RecordMetaData.FieldMetaData f = metaData.get(name);
        Map<String, Object> values = current();
        if (f.record != null && !values.containsKey(name)) values.put(name, new DefaultRecord(f.record, "TABLE".equals(f.type)));
        return values.get(name);
    }

    public String getString(String name) {
        Object v = getValue(name);
        return v == null ? "" : v.toString();
    }

    public void setValue(String name, String value) { setValue(name, (Object) value); }

    public void setValue(String name, Object value) {
        RecordMetaData.FieldMetaData f = metaData.get(name);
        if (f.record != null) throw new com.sap.conn.jco.JCoRuntimeException("Field " + name + " is a " + f.type);
        String s = value == null ? null : value.toString();
        if (s != null && f.length > 0 && s.length() > f.length && "CHAR".equals(f.type)) s = s.substring(0, f.length);
        // Values other than byte[] are kept as strings, so getValue gives a String where JCo gives
        // the field type's Java object.
        current().put(name, value instanceof byte[] ? value : s);
    }

    public JCoStructure getStructure(String name) { return (JCoStructure) getValue(name); }

    public JCoTable getTable(String name) { return (JCoTable) getValue(name); }

    public void appendRow() {
        rows.add(new LinkedHashMap<String, Object>());
        row = rows.size() - 1;
    }

    public void setRow(int row) { this.row = row; }

    public int getNumRows() { return table ? rows.size() : 1; }

    public void deleteAllRows() {
        rows.clear();
        row = -1;
    }

    private Iterator<Field> fields() {
        List<Field> result = new ArrayList<>();
        for (RecordMetaData.FieldMetaData f : metaData.fields) result.add(new Field(f));
        return result.iterator();
    }

    public JCoRecordFieldIterator getRecordFieldIterator() {
        final Iterator<Field> it = fields();
        return new JCoRecordFieldIterator() {
            public boolean hasNextField() { return it.hasNext(); }
            public com.sap.conn.jco.JCoRecordField nextRecordField() { return it.next(); }
        };
    }

    public JCoParameterFieldIterator getParameterFieldIterator() {
        final Iterator<Field> it = fields();
        return new JCoParameterFieldIterator() {
            public boolean hasNextField() { return it.hasNext(); }
            public JCoParameterField nextParameterField() { return it.next(); }
        };
    }

    public void copyFrom(com.sap.conn.jco.JCoRecord record) {
        DefaultRecord source = (DefaultRecord) record;
        rows.clear();
        for (Map<String, Object> r : source.rows) {
            Map<String, Object> copy = new LinkedHashMap<>();
            for (RecordMetaData.FieldMetaData f : metaData.fields) {
                if (r.containsKey(f.name)) copy.put(f.name, r.get(f.name));
            }
            rows.add(copy);
        }
        row = source.row;
    }

    public String toXML() {
        StringBuilder b = new StringBuilder("<").append(metaData.getName()).append('>');
        int saved = row;
        for (int r = 0; r < rows.size(); r++) {
            row = r;
            if (table) b.append("<item>");
            for (RecordMetaData.FieldMetaData f : metaData.fields) {
                b.append('<').append(f.name).append('>');
                Object v = getValue(f.name);
                b.append(v instanceof DefaultRecord ? ((DefaultRecord) v).toXML() : v == null ? "" : v);
                b.append("</").append(f.name).append('>');
            }
            if (table) b.append("</item>");
        }
        row = saved;
        return b.append("</").append(metaData.getName()).append('>').toString();
    }

    /** A field of the current row. */
    private final class Field implements JCoParameterField {
        private final RecordMetaData.FieldMetaData f;

        Field(RecordMetaData.FieldMetaData f) { this.f = f; }

        public String getName() { return f.name; }
        public String getDescription() { return f.description; }
        public String getTypeAsString() { return f.type; }
        public int getLength() { return f.length; }
        public Object getValue() { return row < 0 ? null : DefaultRecord.this.getValue(f.name); }
        public String getString() { Object v = getValue(); return v == null ? "" : v.toString(); }
        public boolean isStructure() { return "STRUCTURE".equals(f.type); }
        public boolean isTable() { return "TABLE".equals(f.type); }
        public JCoStructure getStructure() { return (JCoStructure) getValue(); }
        public JCoTable getTable() { return (JCoTable) getValue(); }
        public boolean isOptional() { return f.optional; }
    }
}
