/*
 * MySQL variant of the query builder: identifiers are wrapped in backticks, and the table uses a
 * VARCHAR(255) key with BLOB data. Each query method fills the table name into a template via
 * String.format and leaves '?' placeholders for binding: the key for load and delete, and the key
 * then the data for insert. No table-existence query is offered, so that method throws
 * UnsupportedOperationException.
 */
package com.garletia.mule.cluster.hazelcast.persistence.query;

public class MySqlDatabaseStoreQueryBuilderStrategy implements DatabaseStoreQueryBuilderStrategy {

    private static final String CREATE_TABLE_QUERY = "CREATE TABLE `%s` (\n" +
        "\t`value_key` VARCHAR(255) NOT NULL, \n" +
        "    `value_data` BLOB,\n" +
        "    PRIMARY KEY (`value_key`)\n" +
        ")";
    private static final String STORE_QUERY = "INSERT INTO `%s` values (?, ?)";
    private static final String LOAD_ALL_QUERY = "SELECT * FROM `%s`";
    private static final String LOAD_KEY_QUERY = "SELECT * FROM `%s` where `value_key` = ?";
    private static final String DELETE_QUERY = "DELETE FROM `%s` where `value_key` = ?";
    private static final String DELETE_ALL_QUERY = "DELETE FROM `%s` where `value_key` IN ";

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
     * Requires a size of at least 1, because an empty builder makes deleteCharAt(-1) throw
     * StringIndexOutOfBoundsException.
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
