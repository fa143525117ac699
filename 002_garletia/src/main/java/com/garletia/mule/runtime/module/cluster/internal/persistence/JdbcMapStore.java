/*
 * Persists Hazelcast map entries in a relational table, with a string key column and a binary
 * column holding values serialized by the given SerializationProtocol. Each operation borrows its
 * own connection from the DataSource with auto-commit off, gets its SQL from the query builder
 * strategy for the normalized table name, commits writes explicitly and closes the statement and
 * connection quietly. The constructor makes sure the table exists before any map call. Checked SQL
 * and IO failures reach Hazelcast wrapped in RuntimeException, and keys must be Strings.
 */
package com.garletia.mule.runtime.module.cluster.internal.persistence;

import static org.apache.commons.dbutils.DbUtils.closeQuietly;
import static org.slf4j.LoggerFactory.getLogger;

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
import java.util.Map.Entry;
import java.util.Properties;

import javax.sql.DataSource;

import org.apache.commons.io.IOUtils;
import org.mule.runtime.api.serialization.SerializationProtocol;
import org.slf4j.Logger;

public class JdbcMapStore<T extends Serializable> implements MapStore<Serializable, T>, MapLoaderLifecycleSupport {

  private static final Logger LOGGER = getLogger(JdbcMapStore.class);
  private static final String DATA_COLUMN = "value_data";
  private static final String KEY_COLUMN = "value_key";

  private final String tableName;
  protected final DataSource datasource;
  private final SerializationProtocol serializationProtocol;
  private DatabaseStoreQueryBuilderStrategy databaseStoreQueryBuilderStrategy;

  public JdbcMapStore(DataSource datasource, String tableName, DatabaseStoreQueryBuilderStrategy databaseStoreQueryBuilderStrategy,
                      SerializationProtocol serializationProtocol)
      throws SQLException {
    this.serializationProtocol = serializationProtocol;
    // Normalized once here; every query below is built from this normalized name.
    this.tableName = TableNameNormalizer.normalize(tableName);
    this.datasource = datasource;
    this.databaseStoreQueryBuilderStrategy = databaseStoreQueryBuilderStrategy;
    // Table setup runs eagerly, so a missing or uncreatable table fails construction with a
    // RuntimeException, and the connection is closed either way.
    Connection connection = null;
    try {
      connection = getNonAutoCommitConnection();
      init(connection);
    } catch (Exception e) {
      throw new RuntimeException(e);
    } finally {
      closeQuietly(connection);
    }
  }

  private void init(Connection connection) throws Exception {
    // A second check that still finds no table after the create is reported as an over-long name,
    // using the strategy's transformed spelling of it in the message.
    if (!isTablePresent(connection)) {
      createTable(connection);
      if (!isTablePresent(connection)) {
        final String transformedTableName = databaseStoreQueryBuilderStrategy.transformTableName(tableName);
        throw new IllegalStateException(getUnsupportedTableNameMessage(transformedTableName));
      }
    }
  }

  private boolean isTablePresent(Connection connection) throws SQLException {
    boolean isTablePresent = false;
    PreparedStatement isTablePresentQuery = null;
    // Any returned row counts as present. If the strategy cannot supply an existence query and
    // UnsupportedOperationException is thrown, JDBC metadata is searched for the transformed table
    // name instead.
    try {
      isTablePresentQuery = connection.prepareStatement(databaseStoreQueryBuilderStrategy.getTableExistsQuery(tableName));
      try (ResultSet executeQuery = isTablePresentQuery.executeQuery()) {
        if (executeQuery.next()) {
          isTablePresent = true;
        }
      }
    } catch (UnsupportedOperationException e) {
      DatabaseMetaData databaseMetadata = connection.getMetaData();
      final String transformedTableName = databaseStoreQueryBuilderStrategy.transformTableName(tableName);
      ResultSet tables = databaseMetadata.getTables(null, null, transformedTableName, null);
      if (tables.next()) {
        isTablePresent = true;
      }
    } finally {
      closeQuietly(isTablePresentQuery);
    }
    return isTablePresent;
  }

  private void createTable(Connection connection) throws SQLException {
    PreparedStatement createTableStatement = connection.prepareStatement(databaseStoreQueryBuilderStrategy.getCreateTableQuery(tableName));
    try {
      createTableStatement.execute();
      // The commit is required because the connection has auto-commit off.
      connection.commit();
    } finally {
      closeQuietly(createTableStatement);
    }
  }

  @Override
  public T load(Serializable key) {
    try {
      // Returns null when no row matches the key, which Hazelcast reads as an absent entry.
      return doLoad(key);
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  private T doLoad(Serializable key) throws SQLException, IOException {
    Connection connection = null;
    PreparedStatement loadQuery = null;
    try {
      connection = getNonAutoCommitConnection();
      loadQuery = connection.prepareStatement(databaseStoreQueryBuilderStrategy.getLoadQuery(tableName));
      loadQuery.setString(1, keyAsString(key));
      try (ResultSet resultSet = loadQuery.executeQuery()) {
        // Only the first matching row is read.
        if (resultSet.next()) {
          return (T) getBlobValue(resultSet);
        }
        return null;
      }
    } finally {
      closeQuietly(loadQuery);
      closeQuietly(connection);
    }
  }

  /**
   * Reads the whole binary column into memory before deserializing; the cast to T is unchecked, so
   * a mismatched stored type fails later, at the caller.
   */
  private T getBlobValue(ResultSet resultSet) throws SQLException, IOException {
    InputStream binaryStream = resultSet.getBinaryStream(DATA_COLUMN);
    byte[] resultAsByteArray = IOUtils.toByteArray(binaryStream);
    binaryStream.close();
    return (T) serializationProtocol.deserialize(resultAsByteArray);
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
    // Returns early because the strategy builds one placeholder per key, and a query for zero keys
    // would have none.
    if (keys.isEmpty()) {
      return new HashMap<>();
    }
    PreparedStatement loadAllKeysQuery = null;
    Connection connection = null;
    try {
      connection = getNonAutoCommitConnection();
      loadAllKeysQuery = connection.prepareStatement(databaseStoreQueryBuilderStrategy.getLoadAllQuery(tableName, keys.size()));
      appendKeysToQuery(keys, loadAllKeysQuery);
      return executeLoadAllKeysQuery(keys, loadAllKeysQuery);
    } finally {
      closeQuietly(loadAllKeysQuery);
      closeQuietly(connection);
    }
  }

  private Map<Serializable, T> executeLoadAllKeysQuery(Collection<Serializable> keys, PreparedStatement loadAllKeysQuery)
      throws SQLException, IOException {
    try (ResultSet resultSet = loadAllKeysQuery.executeQuery()) {
      HashMap<Serializable, T> resultMap = new HashMap<>();
      while (resultSet.next()) {
        // Rows whose key was not requested are skipped. Keys are compared as Strings, which
        // matches keyAsString's rule that every key is a String.
        if (keys.contains(resultSet.getString(KEY_COLUMN))) {
          resultMap.put(resultSet.getString(KEY_COLUMN), (T) getBlobValue(resultSet));
        }
      }
      return resultMap;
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

  private List<Serializable> doLoadAllKeys() throws SQLException {
    PreparedStatement loadQuery = null;
    Connection connection = null;
    try {
      connection = getNonAutoCommitConnection();
      loadQuery = connection.prepareStatement(databaseStoreQueryBuilderStrategy.getLoadAllKeysQuery(tableName));
      try (ResultSet resultSet = loadQuery.executeQuery()) {
        List<Serializable> resultAsList = new ArrayList<>();
        // Collects every key in the table as a String.
        while (resultSet.next()) {
          resultAsList.add(resultSet.getString(KEY_COLUMN));
        }
        return resultAsList;
      }
    } finally {
      closeQuietly(loadQuery);
      closeQuietly(connection);
    }
  }

  @Override
  public void store(Serializable key, T value) {
    // Existence is decided by loading and deserializing the current value. A null result sends the
    // pair to doStore for an insert, and any other result sends it to doUpdate.
    boolean isPresent = load(key) == null;
    try {
      if (isPresent) {
        doStore(key, value);
      } else {
        doUpdate(key, value);
      }
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  private void doStore(Serializable key, T value) throws SQLException {
    PreparedStatement store = null;
    Connection connection = null;
    try {
      connection = getNonAutoCommitConnection();
      store = connection.prepareStatement(databaseStoreQueryBuilderStrategy.getStoreQuery(tableName));
      store.setString(1, keyAsString(key));
      byte[] valueAsByteArray = serializationProtocol.serialize(value);
      // Binds the key as parameter 1 and the serialized bytes as parameter 2, with the exact
      // length so the driver reads the whole array.
      store.setBinaryStream(2, new ByteArrayInputStream(valueAsByteArray), valueAsByteArray.length);
      int updateCount = store.executeUpdate();
      // A zero update count throws before the commit, so the failed write is not committed.
      if (updateCount == 0) {
        throw new RuntimeException("Store operation did not affect any row in the database");
      }
      connection.commit();
    } finally {
      closeQuietly(store);
      closeQuietly(connection);
    }
  }

  private void doUpdate(Serializable key, T value) throws SQLException {
    PreparedStatement store = null;
    Connection connection = null;
    try {
      connection = getNonAutoCommitConnection();
      store = connection.prepareStatement(databaseStoreQueryBuilderStrategy.getUpdateQuery(tableName));
      byte[] valueAsByteArray = serializationProtocol.serialize(value);
      // Binds the value first and the key second, the reverse of doStore, so the update query must
      // place its value placeholder before its key placeholder.
      store.setBinaryStream(1, new ByteArrayInputStream(valueAsByteArray), valueAsByteArray.length);
      store.setString(2, keyAsString(key));
      int updateCount = store.executeUpdate();
      if (updateCount == 0) {
        throw new RuntimeException("Store operation did not affect any row in the database");
      }
      connection.commit();
    } finally {
      closeQuietly(store);
      closeQuietly(connection);
    }
  }

  @Override
  public void storeAll(Map<Serializable, T> map) {
    // Each entry goes through store with its own connection and commit, so a failure partway
    // through leaves the earlier entries committed.
    for (Entry<Serializable, T> entry : map.entrySet()) {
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
    PreparedStatement delete = null;
    Connection connection = null;
    try {
      connection = getNonAutoCommitConnection();
      delete = connection.prepareStatement(databaseStoreQueryBuilderStrategy.getDeleteQuery(tableName));
      delete.setString(1, keyAsString(key));
      // Deleting a key with no row affects zero rows and raises no error, unlike the insert and
      // update paths.
      delete.executeUpdate();
      connection.commit();
    } finally {
      closeQuietly(delete);
      closeQuietly(connection);
    }
  }

  @Override
  public void deleteAll(Collection<Serializable> collection) {
    try {
      doDeleteAll(collection);
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  private void doDeleteAll(Collection<Serializable> collection) throws SQLException {
    PreparedStatement delete = null;
    Connection connection = null;
    try {
      connection = getNonAutoCommitConnection();
      // Unlike doLoadAll, an empty collection is not short-circuited and is passed on with a count
      // of zero.
      String deleteQuery = databaseStoreQueryBuilderStrategy.getDeleteAllQuery(tableName, collection.size());
      delete = connection.prepareStatement(deleteQuery);
      appendKeysToQuery(collection, delete);
      delete.executeUpdate();
      connection.commit();
    } finally {
      closeQuietly(delete);
      closeQuietly(connection);
    }
  }

  /**
   * JDBC parameters start at 1, and keys are bound in iteration order; keys a and b fill positions
   * 1 and 2. The same order must match the placeholders the strategy generated for the same
   * collection size.
   */
  private void appendKeysToQuery(Collection<Serializable> collection, PreparedStatement delete) throws SQLException {
    int position = 1;
    for (Serializable key : collection) {
      delete.setString(position++, keyAsString(key));
    }
  }

  @Override
  public void init(HazelcastInstance hazelcastInstance, Properties properties, String mapName) {
    // Only logs, because the table and data source are already set up in the constructor.
    LOGGER.info("JdbcMapStore lifecycle init: '{}', instance: '{}'", mapName, hazelcastInstance.getName());
  }

  @Override
  public void destroy() {
    LOGGER.info("JdbcMapStore lifecycle destroy");
    // Only a c3p0 pool is closed here; any other DataSource is left open for its owner to close.
    if (datasource instanceof ComboPooledDataSource) {
      ((ComboPooledDataSource) datasource).close();
    }
  }

  /**
   * Static and package-visible, so it builds the message without needing a store instance.
   */
  static String getUnsupportedTableNameMessage(String tableName) {
    return String.format("The table name '%s' is too long and unsupported by your database vendor. "
        + "If this is based on the Mule artifact name, the cluster ID or any other configurable attribute, "
        + "try again after reducing its length. Additionally take into account that you should delete the truncated-name table"
        + "that was created with the '%s' prefix.", tableName, "mule_");
  }

  private Connection getNonAutoCommitConnection() throws SQLException {
    Connection connection = datasource.getConnection();
    // Reads also run with auto-commit off and never commit; writes rely on their explicit commit
    // calls.
    connection.setAutoCommit(false);
    return connection;
  }

  private String keyAsString(Serializable key) {
    // A non-String key throws IllegalArgumentException, which the public methods wrap in
    // RuntimeException. A null key fails with NullPointerException on getClass.
    if (key instanceof String) {
      return (String) key;
    }
    throw new IllegalArgumentException("The key should be a String, but an instance of " + key.getClass().getName() + " was found");
  }

}
