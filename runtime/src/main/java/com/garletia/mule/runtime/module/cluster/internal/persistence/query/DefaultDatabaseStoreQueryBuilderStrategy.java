package com.garletia.mule.runtime.module.cluster.internal.persistence.query;

/**
 * Dialect used when no specific database is named: ANSI SQL with quoted identifiers, so the table keeps the
 * exact (lower-case) name that the JDBC metadata is asked for.
 */
public class DefaultDatabaseStoreQueryBuilderStrategy extends AbstractDatabaseStoreQueryBuilderStrategy {

  public DefaultDatabaseStoreQueryBuilderStrategy(String tableNameTransformerStrategy) {
    super(tableNameTransformerStrategy);
  }

  @Override
  protected String getCreateTableQueryFormat() {
    // The key is the primary key and allows 256 characters, so inserting an existing key fails and
    // a changed value needs the update query.
    return "CREATE TABLE \"%s\" (\"value_key\" VARCHAR(256) NOT NULL, \"value_data\" BLOB, PRIMARY KEY (\"value_key\"))";
  }

  @Override
  protected String getStoreQueryFormat() {
    return "INSERT INTO \"%s\" values (?, ?)";
  }

  @Override
  protected String getUpdateQueryFormat() {
    return "UPDATE \"%s\" SET \"value_data\" = ? WHERE \"value_key\" = ?";
  }

  @Override
  protected String getLoadQueryFormat() {
    return "SELECT * FROM \"%s\" WHERE \"value_key\" = ?";
  }

  @Override
  protected String getLoadAllQueryFormat() {
    // Ends in "IN " with no list; the keys are appended after the table name is filled in.
    return "SELECT * FROM \"%s\" WHERE \"value_key\" IN ";
  }

  @Override
  protected String getLoadAllKeysQueryFormat() {
    return "SELECT \"value_key\" FROM \"%s\"";
  }

  @Override
  protected String getDeleteQueryFormat() {
    return "DELETE FROM \"%s\" WHERE \"value_key\" = ?";
  }

  @Override
  protected String getDeleteAllQueryFormatWithoutArray() {
    return "DELETE FROM \"%s\" WHERE \"value_key\" IN ";
  }

  @Override
  protected String getTableExistsQueryFormat() throws UnsupportedOperationException {
    // No existence query for this dialect; the store falls back to the JDBC metadata.
    throw new UnsupportedOperationException();
  }
}
