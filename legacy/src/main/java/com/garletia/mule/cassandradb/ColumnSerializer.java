package com.garletia.mule.cassandradb;

/**
 * Says how get reads the value of one column: the column named key is read as type, the name of a
 * Java class (java.lang.String, java.lang.Long, java.lang.Integer, java.lang.Double, java.lang.Boolean
 * or byte[]). A column with no serializer is read as UTF-8 text.
 */
public class ColumnSerializer {

    /**
     * Compared with the column name exactly and case-sensitively. When keys repeat, only the first
     * serializer in the list applies.
     */
    private String key;
    private String type;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
