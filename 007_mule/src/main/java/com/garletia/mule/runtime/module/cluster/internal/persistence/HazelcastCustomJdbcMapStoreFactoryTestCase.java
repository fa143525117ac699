/*
 * Tests for the JDBC-backed Hazelcast map store against an embedded Derby database. Before each
 * test, two Hazelcast members are started on one cluster name and a free multicast port. The store
 * test gives both members a map store backed by the inner factory and store classes. It then
 * drives puts, gets, removes, a member shutdown and a clear through the two map proxies, and
 * checks outer-class flags that the store methods set to confirm which store callbacks ran. The
 * remaining tests build JdbcMapStoreFactory variants directly and inspect the data source each
 * created store holds, to check connection error messages, pool sharing and pool settings.
 */
package com.garletia.mule.runtime.module.cluster.internal.persistence;

import static com.hazelcast.spi.properties.ClusterProperty.WAIT_SECONDS_BEFORE_JOIN;
import static com.garletia.mule.runtime.module.cluster.internal.MuleHazelcastInstanceFactory.newHazelcastInstance;
import static com.garletia.mule.runtime.module.cluster.internal.persistence.DbcpPooledDataSourceFactory.JDBC_CLUSTER_STORE_DBCP_MAX_ACTIVE;
import static com.garletia.mule.runtime.module.cluster.internal.persistence.DbcpPooledDataSourceFactory.JDBC_CLUSTER_STORE_DBCP_MAX_IDLE;
import static com.garletia.mule.test.cluster.util.TestCluster.getConfig;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.equalTo;
import static org.hamcrest.Matchers.nullValue;
import static org.hamcrest.Matchers.sameInstance;
import static org.junit.rules.ExpectedException.none;
import static org.mockito.Mockito.mock;

import com.hazelcast.config.Config;
import com.hazelcast.config.MapConfig;
import com.hazelcast.config.MapStoreConfig;
import com.hazelcast.core.Hazelcast;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.map.IMap;
import com.hazelcast.map.MapLoader;
import com.hazelcast.map.MapStore;
import com.hazelcast.map.MapStoreFactory;
import com.mchange.v2.c3p0.ComboPooledDataSource;
import com.garletia.mule.runtime.module.cluster.internal.persistence.query.QueryBuilderStrategyEnum;

import java.beans.PropertyVetoException;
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
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.dbcp2.BasicDataSource;
import org.junit.After;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExpectedException;
import org.mule.runtime.api.serialization.SerializationProtocol;
import org.mule.tck.junit4.AbstractMuleTestCase;
import org.mule.tck.junit4.rule.DynamicPort;
import org.mule.tck.junit4.rule.SystemProperty;

/**
 * Extends the Mule test base class. Test state is per instance: the member list and the
 * call-tracking flags start fresh for every test method.
 */
public class HazelcastCustomJdbcMapStoreFactoryTestCase extends AbstractMuleTestCase {

  /**
   * Must be armed inside a test before the call that throws, because JUnit checks the expected
   * message only once the test method ends.
   */
  @Rule
  public ExpectedException expectedException = none();
  /**
   * Embedded Derby URL; create=true creates the on-disk database on first connect, so the test
   * needs no external server.
   */
  private static final String JDBC_URL = "jdbc:derby:derbyDB;create=true";
  /**
   * A null user and password make Derby use its default APP schema, which is why DB_SCHEMA_NAME is
   * APP.
   */
  private static final String USER = null;
  private static final String PASSWORD = null;
  private static final String DRIVER = "org.apache.derby.jdbc.EmbeddedDriver";

  /**
   * Schema passed to the table lookup in the store's init; it must match the schema Derby uses for
   * the null user.
   */
  private static final String DB_SCHEMA_NAME = "APP";
  private static final String CLUSTER_NAME = "myCluster";
  private static final String MAP_CONFIG_NAME = "myMapConfig";

  /**
   * Members created in initTest; executeTest removes one after shutting it down, so
   * destroyInstances only touches those still listed.
   */
  private List<HazelcastInstance> instances;

  /**
   * Flags written by the inner store class, which is non-static so it can reach these fields;
   * executeTest reads and resets them to see which callbacks a single map operation caused.
   */
  private final AtomicBoolean constructorCalled = new AtomicBoolean();
  private final AtomicBoolean storeCalled = new AtomicBoolean();
  private final AtomicBoolean storeAllCalled = new AtomicBoolean();
  private final AtomicBoolean loadCalled = new AtomicBoolean();
  private final AtomicBoolean loadAllCalled = new AtomicBoolean();
  private final AtomicBoolean loadAllKeysCalled = new AtomicBoolean();
  private final AtomicBoolean deleteCalled = new AtomicBoolean();
  private final AtomicBoolean deleteAllCalled = new AtomicBoolean();

  /**
   * Sets the Hazelcast wait-before-join property to zero for the whole class, so members form a
   * cluster without the default join delay.
   */
  @ClassRule
  public static SystemProperty waitSecondsBeforeJoin = new SystemProperty(WAIT_SECONDS_BEFORE_JOIN.getName(), "0");

  /**
   * Reserves a free port and exposes it under this system property name; createInstances passes
   * its number to every member config so the two members find each other.
   */
  @Rule
  public DynamicPort multicastPort = new DynamicPort("mule.cluster.test.multicastPort");


  /**
   * Two members give the store test a second node to read through and to survive a shutdown.
   */
  @Before
  public void initTest() {
    createInstances(CLUSTER_NAME, 2);
  }

  /**
   * Runs even when a test fails, so members do not leak into the next test in the same JVM.
   */
  @After
  public void clean() {
    destroyInstances();
  }


  @Test
  public void store() throws InterruptedException, SQLException {
    final HazelcastInstance hazelcastInstance1 = instances.get(0);
    final HazelcastInstance hazelcastInstance2 = instances.get(1);
    // Both members need the same map store config under the same map name; each call builds its
    // own factory and so its own Derby connection.
    configure(hazelcastInstance1, MAP_CONFIG_NAME);
    configure(hazelcastInstance2, MAP_CONFIG_NAME);

    // Passes the same logical map as seen from each member, so every write on one side is read
    // back on the other.
    executeTest(hazelcastInstance1.getMap(MAP_CONFIG_NAME), hazelcastInstance2.getMap(MAP_CONFIG_NAME));
  }


  @Test
  public void badConnectionErrorMessage() {
    String driverClassName = "badDriverClass";
    String jdbcUrl = "badJdbcUrl";
    // The message is computed by the production helper from the same driver and URL, so the test
    // does not depend on its exact wording.
    expectedException.expectMessage(JdbcMapStoreFactory.getBadConnectionMessage(driverClassName, jdbcUrl));

    JdbcMapStoreFactory<String> mapstore = new JdbcMapStoreFactory<>(jdbcUrl, driverClassName,
                                                                   "user",
                                                                   "password",
                                                                   QueryBuilderStrategyEnum.MYSQL.getStrategyName(),
                                                                   mock(SerializationProtocol.class), null);

    // The failure is expected here, when the store is created and a connection attempted, not in
    // the factory constructor.
    mapstore.newMapStore("mapstore", null);
  }

  /**
   * Two stores from one factory must hold one pool, so the number of open connections does not
   * grow with the number of maps.
   */
  @Test
  public void mapStoresShareConnectionPool() {
    JdbcMapStoreFactory<String> mapstore = new TestJdbcMapStoreFactory<>(JDBC_URL,
                                                                    DRIVER,
                                                                    USER,
                                                                    PASSWORD,
                                                                    QueryBuilderStrategyEnum.DEFAULT.getStrategyName(),
                                                                    mock(SerializationProtocol.class), null, new Properties());

    // Same map name twice on purpose; the assertion is about the data source, not about the
    // store's identity.
    JdbcMapStore<String> mapStore1 = (JdbcMapStore<String>)mapstore.newMapStore("mapstore", null);
    JdbcMapStore<String> mapStore2 = (JdbcMapStore<String>)mapstore.newMapStore("mapstore", null);

    // Checks identity rather than equality, so a second pool with equal settings would fail.
    assertThat(mapStore1.datasource, sameInstance((mapStore2.datasource)));
  }

  /**
   * Attaches the JDBC store config to a map name on one member before the map is first used.
   */
  private void configure(HazelcastInstance hazelcastInstance, String mapName) {
    // Skips a name that is already configured, so an existing map config is not replaced.
    if (!hazelcastInstance.getConfig().getMapConfigs().containsKey(mapName)) {
      MapConfig mapConfig = hazelcastInstance.getConfig().getMapConfig(mapName);
      mapConfig.setMapStoreConfig(getMapStoreConfig());
    }
  }

  /**
   * Two factories differ only in the c3p0 store-name property, so the pool sizes asserted below
   * depend on that name alone: intergalactoApp expects 100 to 1000 and littleTeenyApp expects 2 to
   * 5.
   */
  @Test
  public void propertiesFileForC3P0() {

    Properties clusterPropertiesIntergalacto = new Properties();
    clusterPropertiesIntergalacto.put("mule.cluster.c3p0.jdbcstorename", "intergalactoApp");
    JdbcMapStoreFactory<String> mapstoreIntergalactoFactory = new TestJdbcMapStoreFactory<>(JDBC_URL,
                                                                    DRIVER,
                                                                    USER,
                                                                    PASSWORD,
                                                                    QueryBuilderStrategyEnum.DEFAULT.getStrategyName(),
                                                                    mock(SerializationProtocol.class), null, clusterPropertiesIntergalacto);

    // The cast requires the default data source factory to produce a c3p0 pool.
    JdbcMapStore<String> mapStoreIntergalacto = (JdbcMapStore<String>)mapstoreIntergalactoFactory.newMapStore("mapstore", null);
    assertThat(((ComboPooledDataSource)mapStoreIntergalacto.datasource).getMinPoolSize(), equalTo(100));
    assertThat(((ComboPooledDataSource)mapStoreIntergalacto.datasource).getMaxPoolSize(), equalTo(1000));

    // A new Properties object, so no key from the first factory can leak into the second.
    Properties clusterPropertiesTiny = new Properties();
    clusterPropertiesTiny.put("mule.cluster.c3p0.jdbcstorename", "littleTeenyApp");
    JdbcMapStoreFactory<String> mapstoreLittleTinyFactory = new TestJdbcMapStoreFactory<>(JDBC_URL,
                                                                             DRIVER,
                                                                             USER,
                                                                             PASSWORD,
                                                                             QueryBuilderStrategyEnum.DEFAULT.getStrategyName(),
                                                                             mock(SerializationProtocol.class), null, clusterPropertiesTiny);

    JdbcMapStore<String> mapStoreLittleTiny = (JdbcMapStore<String>)mapstoreLittleTinyFactory.newMapStore("mapstore", null);
    assertThat(((ComboPooledDataSource)mapStoreLittleTiny.datasource).getMinPoolSize(), equalTo(2));
    assertThat(((ComboPooledDataSource)mapStoreLittleTiny.datasource).getMaxPoolSize(), equalTo(5));
  }


  /**
   * Shows that naming a factory class in the cluster properties switches the pool implementation
   * from c3p0 to DBCP, with the DBCP size keys applied.
   */
  @Test
  public void customDataSourceFactory() {

    Properties clusterProperties = new Properties();
    clusterProperties.put(JDBC_CLUSTER_STORE_DBCP_MAX_ACTIVE, "1000");
    clusterProperties.put(JDBC_CLUSTER_STORE_DBCP_MAX_IDLE, "2000");
    // Names the data source factory class to use instead of the default.
    clusterProperties.put("mule.cluster.jdbcstorefactoryclassname", DbcpPooledDataSourceFactory.class.getName());

    JdbcMapStoreFactory<String> mapstoreIntergalactoFactory = new TestJdbcMapStoreFactory<>(JDBC_URL,
                                                                             DRIVER,
                                                                             USER,
                                                                             PASSWORD,
                                                                             QueryBuilderStrategyEnum.DEFAULT.getStrategyName(),
                                                                             mock(SerializationProtocol.class), null, clusterProperties);

    JdbcMapStore<String> mapStoreIntergalacto = (JdbcMapStore<String>)mapstoreIntergalactoFactory.newMapStore("mapstore", null);

    // The max-active property is expected to end up as the DBCP max total, so "1000" becomes the
    // integer 1000.
    assertThat(((BasicDataSource)mapStoreIntergalacto.datasource).getMaxTotal(), equalTo(1000));
    assertThat(((BasicDataSource)mapStoreIntergalacto.datasource).getMaxIdle(), equalTo(2000));
  }


  /**
   * Starts the given number of members in a row; each gets a fresh Config for the same cluster
   * name and port so they join each other.
   */
  private List<HazelcastInstance> createInstances(String clusterName, int number) {
    // Sends Hazelcast logging through SLF4J; set before any member starts so every member picks it
    // up.
    System.setProperty("hazelcast.logging.type", "slf4j");
    instances = new ArrayList<>();
    for (int i = 0; i < number; i++) {
      Config config = getConfig(clusterName, multicastPort.getNumber());

      HazelcastInstance hazelcastInstance = newHazelcastInstance(config);
      instances.add(hazelcastInstance);
    }
    return instances;
  }

  /**
   * Clears each remaining map before shutdown, then stops any member still running in the JVM;
   * exceptions from that last step are ignored.
   */
  private void destroyInstances() {
    for (HazelcastInstance hazelcastInstance : instances) {
      // Clearing goes through the map store and deletes the stored rows, so the on-disk Derby
      // table does not keep keys that a later INSERT would collide with on the primary key.
      hazelcastInstance.getMap(MAP_CONFIG_NAME).clear();
      hazelcastInstance.getLifecycleService().shutdown();
    }
    try {
      Hazelcast.shutdownAll();
    } catch (Exception e) {
    }
  }

  /**
   * Builds a fresh config each time, with a new factory instance and a new Derby connection.
   */
  private MapStoreConfig getMapStoreConfig() {
    MapStoreConfig mapStoreConfig = new MapStoreConfig();
    mapStoreConfig.setEnabled(true);
    // A write delay of zero makes the store write-through, so store and delete run during the map
    // call and the flags can be checked straight after it.
    mapStoreConfig.setWriteDelaySeconds(0);
    // The class name is set together with a ready instance; the instance is what gets used here,
    // since the inner class has no no-arg constructor.
    mapStoreConfig.setFactoryClassName(JdbcMapStoreCustomFactory.class.getName());
    mapStoreConfig
        .setFactoryImplementation(new JdbcMapStoreCustomFactory(JDBC_URL, DRIVER, USER, PASSWORD));

    return mapStoreConfig;
  }

  /**
   * Each assertion on a flag is followed by a reset, so the next check proves the next operation
   * triggered the callback again and not an earlier one.
   */
  private void executeTest(IMap<Object, Object> mapStore1, IMap<Object, Object> mapStore2) {
    String KEY_1 = "key1";
    String KEY_2 = "key2";
    String KEY_3 = "key3";
    String KEY_4 = "key4";
    String KEY_5 = "noSuchKey";
    String VALUE_1 = "value1";
    String VALUE_2 = "value2";
    String VALUE_3 = "value3";
    String VALUE_4 = "value4";

    // map store
    assertThat(loadAllKeysCalled.get(), equalTo(false));
    // The first access to the map is expected to trigger the initial key load, and the
    // write-through store for this key.
    mapStore1.putIfAbsent(KEY_1, VALUE_1);
    assertThat(loadAllKeysCalled.get(), equalTo(true));
    assertThat(storeCalled.get(), equalTo(true));
    // Reset so that the put through the other member must set the flag on its own.
    storeCalled.set(false);
    mapStore2.putIfAbsent(KEY_2, VALUE_2);
    assertThat(storeCalled.get(), equalTo(true));
    storeCalled.set(false);
    mapStore1.putIfAbsent(KEY_3, VALUE_3);
    assertThat(storeCalled.get(), equalTo(true));
    storeCalled.set(false);
    mapStore2.putIfAbsent(KEY_4, VALUE_4);
    assertThat(storeCalled.get(), equalTo(true));
    storeCalled.set(false);
    // mapLoader
    assertThat(loadCalled.get(), equalTo(true));
    loadCalled.set(false);
    Object object = mapStore1.get(KEY_1);
    assertThat(VALUE_1, equalTo(object));
    object = mapStore2.get(KEY_2);
    assertThat(VALUE_2, equalTo(object));

    object = mapStore2.get(KEY_3);
    assertThat(VALUE_3, equalTo(object));
    object = mapStore2.get(KEY_4);
    assertThat(VALUE_4, equalTo(object));

    // All four keys are already in memory, so the gets must be served without calling load.
    assertThat(loadCalled.get(), equalTo(false));

    assertThat(loadCalled.get(), equalTo(false));

    // A key with no entry in memory or in the table goes to the loader, whose query finds no row
    // and returns null.
    object = mapStore1.get(KEY_5);
    assertThat(object, nullValue());
    assertThat(loadCalled.get(), equalTo(true));
    loadCalled.set(false);
    // delete
    Set<Object> keys = mapStore1.keySet();
    // Four keys are expected no matter which member wrote them, since both proxies see the same
    // distributed map.
    assertThat((Integer.valueOf(4)), equalTo(keys.size()));
    assertThat(keys.contains(KEY_1), equalTo(true));
    assertThat(keys.contains(KEY_2), equalTo(true));
    assertThat(keys.contains(KEY_3), equalTo(true));
    assertThat(keys.contains(KEY_4), equalTo(true));
    // Removing through member two must still call delete, and member one must then see three keys.
    mapStore2.remove(KEY_1);
    assertThat(deleteCalled.get(), equalTo(true));
    deleteCalled.set(false);
    assertThat((Integer.valueOf(3)), equalTo(mapStore1.keySet().size()));

    assertThat(mapStore1.containsKey(KEY_2), equalTo(true));
    assertThat(mapStore2.containsKey(KEY_3), equalTo(true));
    assertThat(mapStore1.containsKey(KEY_1), equalTo(false));
    // shutdown
    instances.remove(0).getLifecycleService().shutdown();
    assertThat((Integer.valueOf(3)), equalTo(mapStore2.keySet().size()));
    keys = mapStore2.keySet();
    assertThat(keys.contains(KEY_2), equalTo(true));
    assertThat(keys.contains(KEY_3), equalTo(true));
    assertThat(keys.contains(KEY_4), equalTo(true));

    // Clear on the map is expected to reach deleteAll rather than one delete per key.
    mapStore2.clear();
    assertThat(deleteAllCalled.get(), equalTo(true));
    deleteAllCalled.set(false);


  }


  /**
   * Map store factory for the store test; it opens a single connection in its constructor and
   * hands that same connection to every store it creates.
   */
  private class JdbcMapStoreCustomFactory implements MapStoreFactory<String, Object> {


    /**
     * One connection for the factory's lifetime, shared by all stores built by this factory.
     */
    private final Connection connection;
    private ComboPooledDataSource comboPooledDataSource;
    private String driverClassName;
    private String username;
    private String password;
    private String url;

    /**
     * Checked SQL and property-veto failures are rethrown unchecked, because the caller builds
     * this inside a plain config method.
     */
    public JdbcMapStoreCustomFactory(String jdbcUrl, String driverClassName, String username, String password) {
      try {
        this.driverClassName = driverClassName;
        this.username = username;
        this.password = password;
        this.url = jdbcUrl;
        connection = getConnection();
      } catch (SQLException e) {
        throw new RuntimeException(e);
      } catch (PropertyVetoException e) {
        throw new RuntimeException(e);
      }
    }

    /**
     * Hazelcast passes the map name here, and the store uses it as the table name.
     */
    @Override
    public MapLoader<String, Object> newMapStore(String s, Properties properties) {
      return new CustomJdbcMapStoreImpl(connection, s);
    }

    private ComboPooledDataSource getDataSource() throws PropertyVetoException {
      ComboPooledDataSource comboPooledDataSource = new ComboPooledDataSource();
      comboPooledDataSource.setDriverClass(this.driverClassName);
      comboPooledDataSource.setUser(this.username);
      comboPooledDataSource.setPassword(this.password);
      comboPooledDataSource.setJdbcUrl(this.url);
      return comboPooledDataSource;
    }

    /**
     * Creates the c3p0 pool on first use and returns the same one after that.
     */
    private ComboPooledDataSource getDataSourceInstance() throws PropertyVetoException {
      if (comboPooledDataSource == null) {
        this.comboPooledDataSource = getDataSource();
      }
      return this.comboPooledDataSource;
    }

    private Connection getConnection() throws SQLException, PropertyVetoException {
      return this.getDataSourceInstance().getConnection();
    }

  }

  /**
   * Write-through store that keeps each entry as a key and value row in a table named after the
   * map, and records each callback in the outer flags.
   */
  private class CustomJdbcMapStoreImpl implements MapStore<String, Object> {

    /**
     * Key and value columns are both limited to 256 characters; the key column is the primary key,
     * so storing a key that already has a row fails the INSERT.
     */
    public static final String CREATE_TABLE_QUERY =
        "CREATE TABLE %s (\n" +
            "	value_key VARCHAR(256) NOT NULL, \n" +
            "    value_data VARCHAR(256),\n" +
            "    PRIMARY KEY (value_key)\n" +
            ")";
    public static final String STORE_QUERY = "INSERT INTO %s values (?, ?)";
    public static final String LOAD_ALL_KEYS_QUERY = "SELECT * FROM %s";
    public static final String LOAD_KEY_QUERY = "SELECT * FROM %s where value_key = ?";
    public static final String DELETE_QUERY = "DELETE FROM %s where value_key = ?";
    /**
     * Left open so getDeleteAllQuery can append a placeholder list sized to the keys.
     */
    public static final String DELETE_ALL_QUERY = "DELETE FROM %s where value_key IN ";


    private static final String KEY_COLUMN = "value_key";
    private static final String DATA_COLUMN = "value_data";
    private Connection connection;
    private String mapName;

    /**
     * Creating the table is part of construction, so a store is only handed back once its table
     * exists.
     */
    public CustomJdbcMapStoreImpl(Connection connection, String mapName) {
      try {
        this.connection = connection;
        this.mapName = mapName;
        System.out.println("### Constructor called");
        constructorCalled.set(true);
        init();
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    }

    /**
     * Creates the table only if metadata shows none; without this, a second member or a second run
     * would fail on CREATE TABLE.
     */
    private void init() throws Exception {
      DatabaseMetaData databaseMetaData = connection.getMetaData();
      // The name is upper-cased because Derby stores unquoted identifiers in upper case, so
      // "myMapConfig" is found as "MYMAPCONFIG".
      ResultSet rs = databaseMetaData.getTables(null, DB_SCHEMA_NAME, mapName.toUpperCase(), null);
      if (!rs.next()) {
        createTable();
      }
    }

    private void createTable() throws SQLException {
      final PreparedStatement statement =
          connection.prepareStatement(String.format(CREATE_TABLE_QUERY, mapName));
      try {
        statement.execute();
      } finally {
        statement.close();
      }
    }


    /**
     * Returns the stored value for one key, or null when no row exists.
     */
    public Object load(String s) {
      try {
        System.out.println("### Load called with:" + s);
        loadCalled.set(true);
        return doLoad(s);
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    }

    /**
     * Ignores the requested keys and returns every row in the table.
     */
    public Map<String, Object> loadAll(Collection<String> collection) {
      try {
        System.out.println("### Load All called with:" + collection);
        loadAllCalled.set(true);
        return doLoadAllKeys();
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    }

    /**
     * Reads the whole table and keeps only the keys, which Hazelcast uses for its initial load.
     */
    public Iterable<String> loadAllKeys() {
      try {
        System.out.println("### Load All Keys called");
        loadAllKeysCalled.set(true);
        return doLoadAllKeys().keySet();
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    }

    public void store(String s, Object o) {
      try {
        System.out.println("### Store called with:" + s + ":" + o);
        storeCalled.set(true);
        doStore(s, o);
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    }

    /**
     * Calls store once per entry, so storeCalled is set too whenever the map is not empty.
     */
    public void storeAll(Map<String, Object> map) {
      System.out.println("### Store All called with:" + map);
      storeAllCalled.set(true);
      for (Map.Entry<String, Object> entry : map.entrySet()) {
        store(entry.getKey(), entry.getValue());
      }
    }

    public void delete(String s) {
      try {
        System.out.println("### Delete called with:" + s);
        deleteCalled.set(true);
        doDelete(s);
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    }

    public void deleteAll(Collection<String> collection) {
      try {
        System.out.println("### Delete all called with:" + collection);
        deleteAllCalled.set(true);
        doDeleteAll(collection);
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    }

    /**
     * The table name is formatted into the SQL because it cannot be a bind parameter; the key is
     * bound as a parameter.
     */
    private Object doLoad(String key) throws Exception {
      final PreparedStatement statement =
          connection.prepareStatement(String.format(LOAD_KEY_QUERY, mapName));
      try {
        statement.setString(1, key);
        ResultSet resultSet = statement.executeQuery();
        try {
          if (resultSet.next()) {
            return resultSet.getObject(DATA_COLUMN);
          } else {
            // A missing row maps to null, which the map reports as an absent key.
            return null;
          }
        } finally {
          resultSet.close();
        }
      } finally {
        statement.close();
      }
    }

    /**
     * Values are read back as strings, matching the VARCHAR value column.
     */
    private Map<String, Object> doLoadAllKeys() throws Exception {
      final PreparedStatement statement =
          connection.prepareStatement(String.format(LOAD_ALL_KEYS_QUERY, mapName));
      try {
        ResultSet resultSet = statement.executeQuery();
        try {
          final Map<String, Object> results = new HashMap<>();
          while (resultSet.next()) {
            // With value_key as primary key, each key occurs at most once, so no row overwrites
            // another.
            results.put(resultSet.getString(KEY_COLUMN), resultSet.getString(DATA_COLUMN));
          }
          return results;
        } finally {
          resultSet.close();
        }
      } finally {
        statement.close();
      }
    }

    /**
     * Plain INSERT with no update path; storing a key that already has a row is rejected by the
     * primary key.
     */
    private void doStore(String key, Object data) throws Exception {
      final PreparedStatement statement =
          connection.prepareStatement(String.format(STORE_QUERY, mapName));
      try {
        statement.setString(1, key);
        statement.setObject(2, data);
        statement.execute();
      } finally {
        statement.close();
      }
    }

    private void doDelete(String key) throws Exception {
      final PreparedStatement statement =
          connection.prepareStatement(String.format(DELETE_QUERY, mapName));
      try {
        statement.setString(1, key);
        statement.execute();
      } finally {
        statement.close();
      }
    }


    /**
     * Binds keys in iteration order to placeholders 1..n, matching the count getDeleteAllQuery
     * produced from the same collection.
     */
    private void doDeleteAll(Collection<String> keys) throws Exception {
      final PreparedStatement statement =
          connection.prepareStatement(String.format(getDeleteAllQuery(keys), mapName));
      try {
        int index = 1;
        for (String key : keys) {
          statement.setString(index++, key);
        }
        statement.execute();
      } finally {
        statement.close();
      }
    }

    // The returned query still holds the %s table placeholder, filled in by the caller
    private String getDeleteAllQuery(Collection<String> keys) {
      final StringBuilder builder = new StringBuilder();
      // One "?," per key; for three keys the builder holds "?,?,?,".
      for (int i = 0; i < keys.size(); i++) {
        builder.append("?,");
      }
      // Drops the trailing comma, giving "DELETE FROM %s where value_key IN (?,?,?)" for three
      // keys; keys must not be empty, since deleteCharAt(-1) on an empty builder throws.
      return DELETE_ALL_QUERY + "(" + builder.deleteCharAt(builder.length() - 1).toString() + ")";
    }
  }
}
