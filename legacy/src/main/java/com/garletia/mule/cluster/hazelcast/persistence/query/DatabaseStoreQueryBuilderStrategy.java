/*
 * Contract for the SQL text behind a table-backed key/blob store; each method takes a table name
 * and returns ready-to-prepare query text.
 */
package com.garletia.mule.cluster.hazelcast.persistence.query;

public interface DatabaseStoreQueryBuilderStrategy {

    String getCreateTableQuery(String tableName);

    String getStoreQuery(String tableName);

    String getLoadQuery(String tableName);

    String getLoadAllQuery(String tableName);

    String getDeleteQuery(String tableName);

    String getDeleteAllQuery(String tableName, int size);

    String getTableExistsQuery(String tableName) throws UnsupportedOperationException;
}
