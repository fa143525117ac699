/*
 * Persists a Hazelcast map in one database table, one row per entry, with the String key in
 * value_key and the serialized value as binary data in value_data. The constructor normalizes the
 * table name and creates the table if it is missing, so the database must be reachable before
 * Hazelcast calls anything else. Each load, store and delete that reaches the database borrows its
 * own connection with auto-commit off, runs SQL text produced by the dialect strategy, commits
 * writes explicitly and then closes the statement and connection. Checked exceptions from these
 * callbacks are rethrown wrapped in RuntimeException.
 */
package com.garletia.mule.runtime.module.cluster.internal.persistence;

import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.map.MapLoaderLifecycleSupport;
import com.hazelcast.map.MapStore;
import com.mchange.v2.c3p0.ComboPooledDataSource;
import com.garletia.mule.runtime.module.cluster.internal.persistence.query.DatabaseStoreQueryBuilderStrategy;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.sql.DataSource;

import org.apache.commons.dbutils.DbUtils;
import org.apache.commons.io.IOUtils;
import org.mule.runtime.api.serialization.SerializationProtocol;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A simple JDBC implementation of {@link MapStore}. This implementation basically loads entry in a blob column inside
 * a table using the key as primary key.
 */
public class JdbcMapStore<T extends Serializable> implements MapStore<Serializable, T>, MapLoaderLifecycleSupport {

  private static final Logger LOGGER = LoggerFactory.getLogger(JdbcMapStore.class);
  /**
   * These column names are read from result sets, so every query the strategy builds must return
   * columns with exactly these names.
   */
  private static final String DATA_COLUMN = "value_data";
  private static final String KEY_COLUMN = "value_key";
  private final String tableName;
  protected final DataSource datasource;
  private final SerializationProtocol serializationProtocol;
  /**
   * Supplies all SQL text (exists, create, load, store, update, delete) and the database-side form
   * of the table name.
   */
  private DatabaseStoreQueryBuilderStrategy databaseStoreQueryBuilderStrategy;

  /**
   * @param dataSource the connection pool to the database
   * @param tableName its table name
   * @param databaseStoreQueryBuilderStrategy the jdbc dialect strategy
   * @param serializationProtocol how the object should be converted to bytes before the store operation
   * @throws SQLException if a database access error occurs
   */
  public JdbcMapStore(DataSource dataSource,
                      String tableName,
                      DatabaseStoreQueryBuilderStrategy databaseStoreQueryBuilderStrategy,
                      SerializationProtocol serializationProtocol)
      throws SQLException {
    this.serializationProtocol = serializationProtocol;
    // Prefix is added before normalizing, e.g. "my-app.map/x" becomes "mule_my-app.map/x" and then
    // "mule_my_app_map_x" after '-', '.' and '/' turn into '_' and the name is lowercased.
    this.tableName = TableNameNormalizer.normalize(tableName);
    this.datasource = dataSource;
    this.databaseStoreQueryBuilderStrategy = databaseStoreQueryBuilderStrategy;

    // The table is checked and created eagerly here, so any connection or SQL failure makes
    // construction fail with a RuntimeException; the connection is closed quietly either way.
    Connection conn = null;
    try {
      conn = getNonAutoCommitConnection();
      init(conn);
    } catch (Exception e) {
      throw new RuntimeException(e);
    } finally {
      DbUtils.closeQuietly(conn);
    }

  }

  /**
   * Creates the table only when the existence check says it is absent; an existing table is reused
   * as is.
   */
  private void init(Connection connection) throws Exception {
    if (!isTablePresent(connection)) {
      try {
        createTable(connection);
      } catch (SQLException e) {
        // Another node may create the same table between the check and the create; a failed create
        // is tolerated only when the table now exists.
        if (isTablePresent(connection)) {
          LOGGER.debug("Table creation failed but table already exists (likely created by another node concurrently): {}", e.getMessage());
          return;
        } else {
          throw e;
        }
      }
      // If the table was created but the existence check still cannot find it, the database is
      // taken to have stored it under a different (shortened) name, and the message reports the
      // strategy-transformed name.
      if (!isTablePresent(connection)) {
        String transformedTableName = databaseStoreQueryBuilderStrategy.transformTableName(this.tableName);
        throw new IllegalStateException(getUnsupportedTableNameMessage(transformedTableName));
      }
    }

  }

  /**
   * Asks the strategy for an existence query and treats any returned row as "present"; a strategy
   * that throws UnsupportedOperationException falls back to JDBC metadata.
   */
  private boolean isTablePresent(Connection connection) throws SQLException {
    boolean tableExists = false;
    PreparedStatement selectStatement = null;
    try {
      selectStatement = connection.prepareStatement(databaseStoreQueryBuilderStrategy.getTableExistsQuery(tableName));
      ResultSet resultSet = selectStatement.executeQuery();
      try {
        if (resultSet.next())
          tableExists = true;
      } finally {
        resultSet.close();
      }
    } catch (UnsupportedOperationException e) {
      // Metadata lookup uses the strategy-transformed name, since databases may store table names
      // in a different case than the normalized one.
      DatabaseMetaData dbMetaData = connection.getMetaData();
      String transformedTableName = databaseStoreQueryBuilderStrategy.transformTableName(this.tableName);
      ResultSet resultSet = dbMetaData.getTables(null, null, transformedTableName, null);
      if (resultSet.next())
        tableExists = true;
    } finally {
      DbUtils.closeQuietly(selectStatement);
    }
    return tableExists;
  }

  private void createTable(Connection connection) throws SQLException {
    PreparedStatement createStatement = connection.prepareStatement(databaseStoreQueryBuilderStrategy.getCreateTableQuery(tableName));

    try {
      createStatement.execute();
      // Commit is required because connections come with auto-commit off; without it the created
      // table is not committed by this code.
      connection.commit();
    } finally {
      DbUtils.closeQuietly(createStatement);
    }
  }

  @Override
  public T load(Serializable key) {
    try {
      return doLoad(key);
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  @SuppressWarnings("unchecked")
  private T doLoad(Serializable key) throws SQLException, IOException {
    Connection conn = null;
    PreparedStatement loadQuery = null;
    try {
      conn = getNonAutoCommitConnection();
      loadQuery = conn.prepareStatement(databaseStoreQueryBuilderStrategy.getLoadQuery(tableName));
      // The key is bound as a String; non-String keys are rejected by keyAsString before the query
      // runs.
      loadQuery.setString(1, keyAsString(key));

      ResultSet resultSet = loadQuery.executeQuery();
      try {
        if (resultSet.next()) {
          return getBlobValue(resultSet);
        } else {
          return null;
        }
      } finally {
        resultSet.close();
      }
    } finally {
      DbUtils.closeQuietly(loadQuery);
      DbUtils.closeQuietly(conn);
    }
  }

  /**
   * Reads the whole binary column into memory, closes the stream and hands the bytes to the
   * serialization protocol to rebuild the value.
   */
  private T getBlobValue(ResultSet resultSet) throws SQLException, IOException {
    InputStream blobData = resultSet.getBinaryStream(DATA_COLUMN);
    byte[] bytes = IOUtils.toByteArray(blobData);
    blobData.close();
    return serializationProtocol.deserialize(bytes);
  }

  @Override
  public Map<Serializable, T> loadAll(Collection<Serializable> keys) {
    try {
      return doLoadAll(keys);
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  private Map<Serializable, T> doLoadAll(Collection<Serializable> keys) throws SQLException, IOException {
    // An empty key set returns an empty map without opening a connection or building an IN-style
    // query with zero parameters.
    if (keys.isEmpty()) {
      return new HashMap<>();
    }
    PreparedStatement loadAllKeysQuery = null;
    Connection conn = null;
    try {
      conn = getNonAutoCommitConnection();
      // The query is built for exactly keys.size() placeholders, which appendKeysToQuery then
      // fills one key per position.
      loadAllKeysQuery = conn.prepareStatement(databaseStoreQueryBuilderStrategy.getLoadAllQuery(tableName, keys.size()));
      appendKeysToQuery(keys, loadAllKeysQuery);

      return executeLoadAllKeysQuery(keys, loadAllKeysQuery);
    } finally {
      DbUtils.closeQuietly(loadAllKeysQuery);
      DbUtils.closeQuietly(conn);
    }
  }

  private Map<Serializable, T> executeLoadAllKeysQuery(Collection<Serializable> keys, PreparedStatement loadAllKeysQuery)
      throws SQLException, IOException {
    try (ResultSet resultSet = loadAllKeysQuery.executeQuery()) {
      HashMap<Serializable, T> results = new HashMap<>();
      while (resultSet.next()) {
        // Rows are kept only when their key string is one of the requested keys, so the map holds
        // at most the requested entries; keys with no row are simply missing.
        if (keys.contains(resultSet.getString(KEY_COLUMN))) {
          results.put(resultSet.getString(KEY_COLUMN), getBlobValue(resultSet));
        }
      }
      return results;
    }
  }

  @Override
  public List<Serializable> loadAllKeys() {
    try {
      return doLoadAllKeys();
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Returns every key in the table as a String, in the order the database returns them.
   */
  private List<Serializable> doLoadAllKeys() throws SQLException {
    PreparedStatement loadAllKeys = null;
    Connection conn = null;
    try {
      conn = getNonAutoCommitConnection();
      loadAllKeys = conn.prepareStatement(databaseStoreQueryBuilderStrategy.getLoadAllKeysQuery(tableName));
      try (ResultSet rs = loadAllKeys.executeQuery()) {
        List<Serializable> results = new ArrayList<>();
        while (rs.next()) {
          results.add(rs.getString(KEY_COLUMN));
        }
        return results;
      }
    } finally {
      DbUtils.closeQuietly(loadAllKeys);
      DbUtils.closeQuietly(conn);
    }
  }

  @Override
  public void store(Serializable key, T Value) {
    // When load finds no row the value is inserted, otherwise the existing row is updated; the
    // lookup runs on its own connection before the write.
    boolean isPresent = load(key) == null;
    try {
      if (isPresent) {
        doStore(key, Value);
      } else {
        doUpdate(key, Value);
      }
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  private void doStore(Serializable key, T value) throws SQLException {
    PreparedStatement insertQuery = null;
    Connection conn = null;
    try {
      conn = getNonAutoCommitConnection();
      insertQuery = conn.prepareStatement(databaseStoreQueryBuilderStrategy.getStoreQuery(tableName));
      // Parameter order here is key first (1), data second (2), so the strategy's store query must
      // list its placeholders in that order.
      insertQuery.setString(1, keyAsString(key));

      byte[] bytes = serializationProtocol.serialize(value);
      insertQuery.setBinaryStream(2, new ByteArrayInputStream(bytes), bytes.length);
      // A zero update count is turned into an error instead of being committed as a silent no-op.
      if (insertQuery.executeUpdate() == 0) {
        throw new RuntimeException("Store operation did not affect any row in the database");
      }
      conn.commit();
    } finally {
      DbUtils.closeQuietly(insertQuery);
      DbUtils.closeQuietly(conn);
    }
  }

  /**
   * Unlike the insert, the update binds data first (1) and key second (2), matching a
   * SET-then-WHERE query.
   */
  private void doUpdate(Serializable key, T value) throws SQLException {
    PreparedStatement updateQuery = null;
    Connection conn = null;
    try {
      conn = getNonAutoCommitConnection();
      updateQuery = conn.prepareStatement(databaseStoreQueryBuilderStrategy.getUpdateQuery(tableName));
      byte[] bytes = serializationProtocol.serialize(value);
      updateQuery.setBinaryStream(1, new ByteArrayInputStream(bytes), bytes.length);
      updateQuery.setString(2, keyAsString(key));

      if (updateQuery.executeUpdate() == 0) {
        throw new RuntimeException("Store operation did not affect any row in the database");
      }
      conn.commit();
    } finally {
      DbUtils.closeQuietly(updateQuery);
      DbUtils.closeQuietly(conn);
    }
  }

  @Override
  public void storeAll(Map<Serializable, T> map) {
    // Each entry goes through store separately, with its own lookup and its own transaction, so a
    // failure part way leaves earlier entries committed.
    for (Map.Entry<Serializable, T> entry : map.entrySet()) {
      store(entry.getKey(), entry.getValue());
    }
  }

  @Override
  public void delete(Serializable key) {
    try {
      doDelete(key);
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  private void doDelete(Serializable key) throws SQLException {
    PreparedStatement deleteQuery = null;
    Connection conn = null;
    try {
      conn = getNonAutoCommitConnection();
      deleteQuery = conn.prepareStatement(databaseStoreQueryBuilderStrategy.getDeleteQuery(tableName));
      deleteQuery.setString(1, keyAsString(key));
      // The affected row count is ignored, so deleting a key that has no row succeeds without
      // effect.
      deleteQuery.executeUpdate();
      conn.commit();
    } finally {
      DbUtils.closeQuietly(deleteQuery);
      DbUtils.closeQuietly(conn);
    }
  }

  @Override
  public void deleteAll(Collection<Serializable> keys) {
    try {
      doDeleteAll(keys);
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  private void doDeleteAll(Collection<Serializable> keys) throws SQLException {
    PreparedStatement deleteQuery = null;
    Connection conn = null;
    try {
      conn = getNonAutoCommitConnection();
      // Placeholder count follows keys.size(), and all deletions are committed together in one
      // transaction.
      deleteQuery = conn.prepareStatement(databaseStoreQueryBuilderStrategy.getDeleteAllQuery(tableName, keys.size()));
      appendKeysToQuery(keys, deleteQuery);

      deleteQuery.executeUpdate();
      conn.commit();
    } finally {
      DbUtils.closeQuietly(deleteQuery);
      DbUtils.closeQuietly(conn);
    }
  }

  /**
   * JDBC parameters are 1-based; e.g. keys [a, b, c] are bound at positions 1, 2 and 3, in the
   * collection's iteration order.
   */
  private void appendKeysToQuery(Collection<Serializable> keys, PreparedStatement preparedStatement) throws SQLException {
    int index = 1;
    for (Serializable key : keys) {
      preparedStatement.setString(index++, keyAsString(key));
    }
  }

  @Override
  public void init(HazelcastInstance hazelcastInstance, Properties properties, String mapName) {
    LOGGER.info("JdbcMapStore lifecycle init: '{}', instance: '{}'", mapName, hazelcastInstance.getName());
  }

  @Override
  public void destroy() {
    LOGGER.info("JdbcMapStore lifecycle destroy");
    // The pool is closed only when it is a c3p0 pool; JdbcMapStoreFactory hands the same cached
    // data source to every store it creates.
    if (datasource instanceof ComboPooledDataSource) {
      ((ComboPooledDataSource) datasource).close();
    }
  }

  /**
   * Reports the transformed name together with the mule_ prefix so the leftover table can be
   * found.
   */
  static String getUnsupportedTableNameMessage(String tableName) {
    return String.format("The table name '%s' is too long and unsupported by your database vendor. If this is based on the Mule artifact name, the cluster ID or any other configurable attribute, try again after reducing its length. Additionally take into account that you should delete the truncated-name table" +
        "that was created with the '%s' prefix.", tableName, TableNameNormalizer.MULE_TABLE_PREFIX);
  }

  /**
   * Every caller commits its own writes, since auto-commit is switched off before the connection
   * is returned.
   */
  private Connection getNonAutoCommitConnection() throws SQLException {
    Connection connection = datasource.getConnection();
    connection.setAutoCommit(false);
    return connection;
  }

  /**
   * Keys must be Strings because the key column is bound with setString; any other type raises
   * IllegalArgumentException naming its class.
   */
  private String keyAsString(Serializable key) {
    if (key instanceof String) {
      return (String) key;
    } else {
      throw new IllegalArgumentException("The key should be a String, but an instance of " + key.getClass().getName()
          + " was found");
    }
  }

}
