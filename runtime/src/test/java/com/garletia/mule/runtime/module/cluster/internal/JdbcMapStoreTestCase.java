package com.garletia.mule.runtime.module.cluster.internal;

import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.containsInAnyOrder;
import static org.hamcrest.Matchers.is;
import static org.hamcrest.Matchers.nullValue;

import com.garletia.mule.runtime.module.cluster.internal.persistence.JdbcMapStore;
import com.garletia.mule.runtime.module.cluster.internal.persistence.JdbcMapStoreFactory;
import com.garletia.mule.runtime.module.cluster.internal.persistence.JdbcMapStoreSerializationProtocol;
import com.garletia.mule.runtime.module.cluster.internal.persistence.query.QueryBuilderStrategyEnum;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.mule.runtime.module.deployment.impl.internal.artifact.DefaultClassLoaderManager;

/**
 * The JDBC-backed cluster store (c3p0 pool, default query strategy) against an embedded Derby database.
 */
public class JdbcMapStoreTestCase {

  private static final String DRIVER = "org.apache.derby.iapi.jdbc.AutoloadedDriver";

  @BeforeAll
  public static void derbyLog() {
    System.setProperty("derby.stream.error.file", "target/derby.log");
  }

  private static List<String> keysInTable(String jdbcUrl, String table) throws Exception {
    List<String> keys = new ArrayList<>();
    try (Connection connection = DriverManager.getConnection(jdbcUrl);
        ResultSet rows = connection.createStatement().executeQuery("SELECT \"value_key\" FROM \"" + table + "\"")) {
      while (rows.next()) {
        keys.add(rows.getString(1));
      }
    }
    return keys;
  }

  @Test
  public void objectStoreValuesAreWrittenToTheDatabaseAndReadBackAfterClusterRestart() throws Exception {
    String jdbcUrl = "jdbc:derby:memory:clusterstore;create=true";
    Properties jdbcSettings = new Properties();
    jdbcSettings.setProperty("mule.cluster.jdbcstoreurl", jdbcUrl);
    jdbcSettings.setProperty("mule.cluster.jdbcstoredriver", DRIVER);
    jdbcSettings.setProperty("mule.cluster.jdbcstorequerystrategy", QueryBuilderStrategyEnum.DEFAULT.getStrategyName());

    ClusterNodes nodes = new ClusterNodes(1);
    try {
      HazelcastObjectStore<Serializable> store =
          new ClusterServicesTestCase.App(nodes.start(1, jdbcSettings)).objectStore("_defaultPersistentObjectStore");
      store.store("order-1", "shipped");
      store.store("order-2", "open");
      store.remove("order-2");
      assertThat(keysInTable(jdbcUrl, "mule_appdefault"), containsInAnyOrder("order-1"));
    } finally {
      nodes.disposeAll();
    }

    ClusterNodes restarted = new ClusterNodes(1);
    try {
      HazelcastObjectStore<Serializable> store =
          new ClusterServicesTestCase.App(restarted.start(1, jdbcSettings)).objectStore("_defaultPersistentObjectStore");
      assertThat(store.retrieve("order-1"), is("shipped"));
      assertThat(store.contains("order-2"), is(false));
    } finally {
      restarted.disposeAll();
    }
  }

  @Test
  public void mapStoreWritesUpdatesLoadsAndDeletesRows() throws Exception {
    String jdbcUrl = "jdbc:derby:memory:mapstore;create=true";
    JdbcMapStoreFactory<String> factory =
        new JdbcMapStoreFactory<>(jdbcUrl, DRIVER, null, null, QueryBuilderStrategyEnum.DEFAULT.getStrategyName(),
                                  new JdbcMapStoreSerializationProtocol(new DefaultClassLoaderManager()), null, new Properties());
    JdbcMapStore<String> store = (JdbcMapStore<String>) factory.newMapStore("cache", null);
    // A second store on the same table finds the table already there.
    JdbcMapStore<String> sameTable = (JdbcMapStore<String>) factory.newMapStore("cache", null);

    store.storeAll(Map.of("a", "1", "b", "2", "c", "3"));
    store.store("a", "one");
    assertThat(keysInTable(jdbcUrl, "mule_cache"), containsInAnyOrder("a", "b", "c"));
    assertThat(sameTable.load("a"), is("one"));
    assertThat(sameTable.loadAll(List.of("a", "c", "x")), is(Map.of("a", "one", "c", "3")));
    assertThat(sameTable.loadAllKeys(), containsInAnyOrder("a", "b", "c"));

    store.deleteAll(List.of("a", "b"));
    store.delete("c");
    assertThat(sameTable.load("a"), nullValue());
    assertThat(keysInTable(jdbcUrl, "mule_cache").isEmpty(), is(true));
  }
}
