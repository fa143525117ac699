/*
 * Generic SQL builder for the store's key/blob table. Every method except the existence check
 * splices the table name into a fixed template with String.format and leaves '?' placeholders for
 * the caller to bind: the key for load and delete, and the key then the data for insert. The
 * table-existence check is not offered here and always throws UnsupportedOperationException, so
 * callers must expect that before relying on it.
 */
package com.garletia.mule.cluster.hazelcast.persistence.query;

public class DefaultDatabaseStoreQueryBuilderStrategy implements DatabaseStoreQueryBuilderStrategy {

    private static final String CREATE_TABLE_QUERY = "CREATE TABLE '%s' (\n" +
        "\tvalue_key VARCHAR(256) NOT NULL, \n" +
        "    value_data BLOB,\n" +
        "    PRIMARY KEY (value_key)\n" +
        ")";
    private static final String STORE_QUERY = "INSERT INTO %s values (?, ?)";
    private static final String LOAD_ALL_QUERY = "SELECT * FROM %s";
    private static final String LOAD_KEY_QUERY = "SELECT * FROM %s where value_key = ?";
    private static final String DELETE_QUERY = "DELETE FROM %s where value_key = ?";
    private static final String DELETE_ALL_QUERY = "DELETE FROM %s where value_key IN ";

    @Override
    public String getCreateTableQuery(String tableName) {
        return String.format(CREATE_TABLE_QUERY, tableName);
    }

    @Override
    public String getStoreQuery(String tableName) {
        return String.format(STORE_QUERY, tableName);
    }

    @Override
    public String getLoadQuery(String tableName) {
        return String.format(LOAD_KEY_QUERY, tableName);
    }

    @Override
    public String getLoadAllQuery(String tableName) {
        return String.format(LOAD_ALL_QUERY, tableName);
    }

    @Override
    public String getDeleteQuery(String tableName) {
        return String.format(DELETE_QUERY, tableName);
    }

    @Override
    public String getDeleteAllQuery(String tableName, int size) {
        return String.format(getDeleteAllQuery(size), tableName);
    }

    /**
     * For size 3 the loop yields "?,?,?,", the last comma is removed, and the result ends in "IN
     * (?,?,?)". Size must be at least 1: with 0 or less the builder stays empty and
     * deleteCharAt(-1) throws StringIndexOutOfBoundsException.
     */
    private static String getDeleteAllQuery(int size) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < size; i++) {
            builder.append("?,");
        }
        return new StringBuilder(DELETE_ALL_QUERY)
                .append("(")
                .append(builder.deleteCharAt(builder.length() - 1).toString())
                .append(")")
                .toString();
    }

    @Override
    public String getTableExistsQuery(String tableName) throws UnsupportedOperationException {
        throw new UnsupportedOperationException();
    }

}
