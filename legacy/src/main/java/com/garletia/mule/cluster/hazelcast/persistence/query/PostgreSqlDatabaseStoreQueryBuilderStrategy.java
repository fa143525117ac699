/*
 * PostgreSQL variant of the query builder, keeping values in a bytea column keyed by a
 * VARCHAR(256) primary key. Each query method formats a fixed template with the table name.
 * Statements carry '?' placeholders, bound as the key for load and delete and as the key then the
 * data for insert. The existence check queries information_schema.tables and returns rows only
 * when a table of that name is listed.
 */
package com.garletia.mule.cluster.hazelcast.persistence.query;

public class PostgreSqlDatabaseStoreQueryBuilderStrategy implements DatabaseStoreQueryBuilderStrategy {

    private static final String CREATE_TABLE_QUERY = "CREATE TABLE %s (\n" +
            "\tvalue_key VARCHAR(256) NOT NULL, \n" +
            "    value_data bytea,\n" +
            "    PRIMARY KEY (value_key)\n" +
            ")";
    private static final String STORE_QUERY = "INSERT INTO %s values (?, ?)";
    private static final String LOAD_ALL_QUERY = "SELECT * FROM %s";
    private static final String LOAD_KEY_QUERY = "SELECT * FROM %s where value_key = ?";
    private static final String DELETE_QUERY = "DELETE FROM %s where value_key = ?";
    private static final String DELETE_ALL_QUERY = "DELETE FROM %s where value_key IN ";
    private static final String TABLE_EXISTENCE_QUERY = "SELECT 1 FROM information_schema.tables WHERE table_name = '%s' ";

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
     * Each iteration adds "?," and the final comma is then cut; a size of zero or less leaves
     * nothing to cut, so deleteCharAt(-1) throws StringIndexOutOfBoundsException.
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
        return String.format(TABLE_EXISTENCE_QUERY, tableName);
    }

}
