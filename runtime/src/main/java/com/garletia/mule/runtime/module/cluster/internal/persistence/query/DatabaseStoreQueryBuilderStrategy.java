package com.garletia.mule.runtime.module.cluster.internal.persistence.query;

/**
 * Builds the SQL of the JDBC map store for one database dialect. Keys and values are bound as parameters; the table
 * name goes through the table name transformer.
 */
public interface DatabaseStoreQueryBuilderStrategy {

  String getCreateTableQuery(String tableName);

  String getStoreQuery(String tableName);

  String getUpdateQuery(String tableName);

  String getLoadQuery(String tableName);

  /**
   * The dialect formats for this query and the delete-all query end in an open "IN ", so size
   * governs the key list that follows.
   */
  String getLoadAllQuery(String tableName, int size);

  String getLoadAllKeysQuery(String tableName);

  String getDeleteQuery(String tableName);

  String getDeleteAllQuery(String tableName, int size);

  /**
   * Dialects without an existence query throw UnsupportedOperationException; the store then asks the JDBC metadata.
   */
  String getTableExistsQuery(String tableName) throws UnsupportedOperationException;

  String transformTableName(String tableName);
}
