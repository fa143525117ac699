package com.garletia.mule.runtime.module.cluster.api.persistence.query;

/**
 * Keeps the table name as it is.
 */
public class IdempotentTableNameTransformerStrategy implements TableNameTransformerStrategy {

  @Override
  public String transformTableName(String tableName) {
    // The name is returned unchanged, so the database uses the map's table name as given.
    return tableName;
  }
}
