package com.garletia.mule.transport.sap.metadata;

/**
 * The check table that holds a field's allowed values.
 */
public class TableValue extends Value {
    /**
     * Only the check table's name is kept, not its values.
     */
    private String table;

    public String getTable() {
        return table;
    }

    public void setTable(String table) {
        this.table = table;
    }
}
