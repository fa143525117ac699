/*
 * Builds the SQL statements of a database-backed store from format templates that subclasses
 * supply per database dialect. Each public method formats its template with the table name after
 * passing it through a TableNameTransformerStrategy, and the load-all and delete-all queries first
 * append a parenthesized list of ? placeholders. The transformer is chosen once in the constructor
 * from an optional class name.
 */
package com.garletia.mule.runtime.module.cluster.internal.persistence.query;

import com.garletia.mule.runtime.module.cluster.api.persistence.query.IdempotentTableNameTransformerStrategy;
import com.garletia.mule.runtime.module.cluster.api.persistence.query.TableNameTransformerStrategy;

public abstract class AbstractDatabaseStoreQueryBuilderStrategy implements DatabaseStoreQueryBuilderStrategy {

  /**
   * Fixed at construction and shared by every query method through transformTableName.
   */
  private TableNameTransformerStrategy tableNameTransformerStrategy;

  protected AbstractDatabaseStoreQueryBuilderStrategy(String fileNameTransformerStrategy) {
    this.tableNameTransformerStrategy = getTableNameTransformerStrategy(fileNameTransformerStrategy);
  }

  /**
   * Builds one placeholder per element. With size 3 the loop gives "?,?,?,", the last comma is
   * dropped and "(?,?,?)" is appended. size must be at least 1, because with 0 the builder is
   * empty and deleteCharAt(-1) throws StringIndexOutOfBoundsException.
   */
  private static String appendArrayToQueryFormat(String formatWithoutArray, int size) {
    StringBuilder arrayBuilder = new StringBuilder();
    for (int i = 0; i < size; i++) {
      arrayBuilder.append("?,");
    }

    return formatWithoutArray + "(" + arrayBuilder.deleteCharAt(arrayBuilder.length() - 1).toString() + ")";
  }

  private static TableNameTransformerStrategy getTableNameTransformerStrategy(String fileNameTransformerStrategy) {
    // A null class name selects the IdempotentTableNameTransformerStrategy. Otherwise the class is
    // loaded by its fully qualified name and built with its no-argument constructor.
    if (fileNameTransformerStrategy == null) {
      return new IdempotentTableNameTransformerStrategy();
    } else {
      try {
        Class<TableNameTransformerStrategy> clazz = (Class<TableNameTransformerStrategy>) Class.forName(fileNameTransformerStrategy);
        return clazz.newInstance();
      } catch (Exception e) {
        // A missing class, a failing constructor, or a class that does not implement the interface
        // and so fails the cast inside the try all surface as this RuntimeException.
        throw new RuntimeException("Error on creating file name transformer for cluster object store", e);
      }
    }
  }

  protected abstract String getCreateTableQueryFormat();

  protected abstract String getStoreQueryFormat();

  protected abstract String getUpdateQueryFormat();

  protected abstract String getLoadQueryFormat();

  protected abstract String getLoadAllQueryFormat();

  protected abstract String getLoadAllKeysQueryFormat();

  protected abstract String getDeleteQueryFormat();

  protected abstract String getDeleteAllQueryFormatWithoutArray();

  /**
   * Subclasses may throw UnsupportedOperationException when their dialect has no such query;
   * getTableExistsQuery lets it propagate to the caller.
   */
  protected abstract String getTableExistsQueryFormat() throws UnsupportedOperationException;

  @Override
  public String getCreateTableQuery(String tableName) {
    return String.format(getCreateTableQueryFormat(), transformTableName(tableName));
  }

  @Override
  public String getStoreQuery(String tableName) {
    return String.format(getStoreQueryFormat(), transformTableName(tableName));
  }

  @Override
  public String getUpdateQuery(String tableName) {
    return String.format(getUpdateQueryFormat(), transformTableName(tableName));
  }

  @Override
  public String getLoadQuery(String tableName) {
    return String.format(getLoadQueryFormat(), transformTableName(tableName));
  }

  @Override
  public String getLoadAllQuery(String tableName, int size) {
    // The placeholders are added to the template before formatting, so String.format only fills
    // the table name. With size 2 the template simply ends in "(?,?)".
    String queryFormat = appendArrayToQueryFormat(getLoadAllQueryFormat(), size);
    return String.format(queryFormat, transformTableName(tableName));
  }

  @Override
  public String getLoadAllKeysQuery(String tableName) {
    return String.format(getLoadAllKeysQueryFormat(), transformTableName(tableName));
  }

  @Override
  public String getDeleteQuery(String tableName) {
    return String.format(getDeleteQueryFormat(), transformTableName(tableName));
  }

  @Override
  public String getDeleteAllQuery(String tableName, int size) {
    String queryFormat = appendArrayToQueryFormat(getDeleteAllQueryFormatWithoutArray(), size);
    return String.format(queryFormat, transformTableName(tableName));
  }

  @Override
  public String getTableExistsQuery(String tableName) throws UnsupportedOperationException {
    return String.format(getTableExistsQueryFormat(), transformTableName(tableName));
  }

  @Override
  public String transformTableName(String tableName) {
    // Every generated query uses the transformed name, so a custom strategy changes the table name
    // in all of these statements together.
    return tableNameTransformerStrategy.transformTableName(tableName);
  }
}
