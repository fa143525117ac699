package com.garletia.mule.cassandradb.api;

/**
 * One condition of an indexed-slices query: the column named columnName compared with value (UTF-8
 * text) by the operator op (EQ, GT, GTE, LT or LTE). At least one EQ condition must name an indexed
 * column.
 */
public class IndexExpresion {

    private String columnName;
    /**
     * Must be an IndexOperator constant name written exactly, in upper case. Anything else fails
     * when the query is built.
     */
    private String op;
    private String value;

    public String getColumnName() {
        return columnName;
    }

    public void setColumnName(String columnName) {
        this.columnName = columnName;
    }

    public String getOp() {
        return op;
    }

    public void setOp(String op) {
        this.op = op;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
