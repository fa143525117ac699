package com.garletia.mule.runtime.bti;

import static com.garletia.mule.runtime.example.xa.RecordingXaConnection.perUse;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garletia.mule.runtime.bti.internal.config.BitronixBuildingDefinitionProvider;
import com.garletia.mule.runtime.bti.internal.connection.BtiXAConnectionManagementStrategyFactory;
import com.garletia.mule.runtime.bti.internal.transaction.BitronixTransactionManagerFactory;
import com.garletia.mule.runtime.bti.internal.config.DataSourcePoolFactoryBean;
import com.garletia.mule.runtime.bti.internal.jdbc.BitronixXaDataSourceWrapper;
import com.garletia.mule.runtime.example.xa.RecordingXaConnection;
import com.garletia.mule.runtime.example.xa.RecordingXaDataSource;
import com.garletia.mule.runtime.transaction.internal.XaTypedTransactionFactory;

import java.nio.file.Path;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;
import java.util.ServiceLoader;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import javax.transaction.TransactionManager;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.mule.runtime.api.config.PoolingProfile;
import org.mule.runtime.api.connection.ConnectionHandler;
import org.mule.runtime.api.connection.ConnectionProvider;
import org.mule.runtime.api.exception.MuleRuntimeException;
import org.mule.runtime.api.tx.TransactionType;
import org.mule.runtime.core.api.transaction.TypedTransactionFactory;
import org.mule.runtime.core.internal.connection.ConnectionManagementStrategy;
import org.mule.runtime.core.internal.connection.XAConnectionManagementStrategyFactory;
import org.mule.sdk.api.connectivity.TransactionalConnection;

/**
 * One Bitronix transaction manager serves every test; its working folder is a temporary folder
 * shared by the class.
 */
class BtiXaTestCase {

  @TempDir
  static Path workingDir;
  private static BitronixTransactionManagerFactory tmFactory;
  private static TransactionManager tm;

  @BeforeAll
  static void startTransactionManager() {
    // Set before the factory is made and initialised so the manager's files go to the temporary
    // folder.
    System.setProperty(BitronixTransactionManagerFactory.WORKING_DIR_PROPERTY, workingDir.toString());
    tmFactory = new BitronixTransactionManagerFactory();
    tmFactory.initialise();
    tm = tmFactory.getTransactionManager();
  }

  @AfterAll
  static void stopTransactionManager() {
    tmFactory.dispose();
    // Cleared after dispose so later test classes in this JVM do not inherit the folder.
    System.clearProperty(BitronixTransactionManagerFactory.WORKING_DIR_PROPERTY);
  }

  @AfterEach
  void noTransactionLeft() throws Exception {
    // A failed test may leave a transaction on this thread, and JTA begin refuses to start one
    // while another is associated.
    if (tm.getTransaction() != null) {
      tm.rollback();
    }
  }

  private static BtiXAConnectionManagementStrategyFactory strategyFactory() {
    // The cast assumes the first XAConnectionManagementStrategyFactory found by ServiceLoader is
    // the Bitronix one; any other found first fails with ClassCastException.
    BtiXAConnectionManagementStrategyFactory factory = (BtiXAConnectionManagementStrategyFactory) ServiceLoader
        .load(XAConnectionManagementStrategyFactory.class).findFirst().orElseThrow();
    factory.setMuleConfiguration(() -> "bti-test");
    return factory;
  }

  @Test
  void xaFactoriesAreFoundBySpi() {
    List<TypedTransactionFactory> factories = StreamSupport
        .stream(ServiceLoader.load(TypedTransactionFactory.class).spliterator(), false).collect(Collectors.toList());
    // The XA factory must be the first TypedTransactionFactory found.
    assertInstanceOf(XaTypedTransactionFactory.class, factories.get(0));
    assertEquals(TransactionType.XA, factories.get(0).getType());
    assertTrue(factories.get(0).isTransacted());
  }

  @Test
  void btiElementsAreRefusedWithoutALicense() {
    // Making the provider checks the license, and tests run with none installed.
    assertThrows(MuleRuntimeException.class, BitronixBuildingDefinitionProvider::new);
  }

  @Test
  void twoPooledResourcesCommitInTwoPhases() throws Exception {
    List<TransactionalConnection> madeA = new ArrayList<>();
    List<TransactionalConnection> madeB = new ArrayList<>();
    ConnectionProvider<TransactionalConnection> providerA = RecordingXaConnection.provider("a", true, madeA);
    ConnectionProvider<TransactionalConnection> providerB = RecordingXaConnection.provider("b", true, madeB);
    ConnectionManagementStrategy<TransactionalConnection> a = strategyFactory()
        .managePooledForXa(RecordingXaConnection.perUse(providerA), RecordingXaConnection.perUse(providerA), providerA);
    ConnectionManagementStrategy<TransactionalConnection> b = strategyFactory()
        .managePooledForXa(RecordingXaConnection.perUse(providerB), RecordingXaConnection.perUse(providerB), providerB);
    try {
      tm.begin();
      RecordingXaConnection connectionA = use(a);
      RecordingXaConnection connectionB = use(b);
      // Two resources are enlisted, so the manager runs two phases: prepare, then commit, on each.
      tm.commit();
      // xaCalls drops close, so these lists hold the XA calls only.
      assertEquals(List.of("start", "end", "prepare", "commit"), xaCalls(connectionA));
      assertEquals(List.of("start", "end", "prepare", "commit"), xaCalls(connectionB));

      tm.begin();
      RecordingXaConnection again = use(a);
      tm.rollback();
      // The provider-pooled connection is closed once its transaction ends, so the next
      // transaction gets a new one; a lone resource that rolls back is never prepared.
      assertNotSame(connectionA, again);
      assertEquals(List.of("start", "end", "rollback"), xaCalls(again));
    } finally {
      a.close();
      b.close();
    }
  }

  @Test
  void ownPoolReusesReleasedConnectionsAndCommitsOnePhase() throws Exception {
    List<TransactionalConnection> made = new ArrayList<>();
    ConnectionProvider<TransactionalConnection> provider = RecordingXaConnection.provider("pooled", true, made);
    ConnectionManagementStrategy<TransactionalConnection> strategy = strategyFactory()
        .manageForXa(RecordingXaConnection.perUse(provider), RecordingXaConnection.perUse(provider),
                     new PoolingProfile(2, 1, 60), provider);
    try {
      tm.begin();
      RecordingXaConnection first = use(strategy);
      tm.commit();
      tm.begin();
      RecordingXaConnection second = use(strategy);
      tm.commit();
      // The own pool takes the connection back after commit and hands it out again; with one
      // resource per transaction the commit is one-phase.
      assertSame(first, second);
      assertEquals(List.of("start", "end", "commit-one-phase", "start", "end", "commit-one-phase"), xaCalls(first));
    } finally {
      strategy.close();
    }
  }

  @Test
  void enlistedConnectionsGoBackWhenTheirTransactionHasEnded() throws Exception {
    ConnectionProvider<TransactionalConnection> held = RecordingXaConnection.provider("held", true, new ArrayList<>());
    ConnectionProvider<TransactionalConnection> idle = RecordingXaConnection.provider("idle", true, new ArrayList<>());
    BtiXAConnectionManagementStrategyFactory factory = strategyFactory();
    List<ConnectionManagementStrategy<TransactionalConnection>> strategies =
        List.of(factory.managePooledForXa(perUse(held), perUse(held), held),
                factory.manageForXa(perUse(idle), perUse(idle), new PoolingProfile(2, 1, 60), idle));
    tm.begin();
    RecordingXaConnection providerPooled = use(strategies.get(0));
    RecordingXaConnection ownPooled = use(strategies.get(1));
    // Released but still enlisted, the connection is not handed to another caller until its
    // transaction ends.
    assertNotSame(ownPooled, strategies.get(1).getConnectionHandler().getConnection());
    tm.commit();
    // close comes only after commit, though the handler was released before.
    assertEquals(List.of("start", "end", "prepare", "commit", "close"), providerPooled.calls);
    for (ConnectionManagementStrategy<TransactionalConnection> strategy : strategies) {
      strategy.close();
    }
  }

  @Test
  void fallbackConnectionsTakenToTellXaAreNotKept() throws Exception {
    List<TransactionalConnection> ownPoolLooks = new ArrayList<>();
    List<TransactionalConnection> providerPoolLooks = new ArrayList<>();
    ConnectionProvider<TransactionalConnection> own = RecordingXaConnection.provider("looked-own", true, new ArrayList<>());
    ConnectionProvider<TransactionalConnection> pooled = RecordingXaConnection.provider("looked-pooled", true, new ArrayList<>());
    BtiXAConnectionManagementStrategyFactory factory = strategyFactory();
    List<ConnectionManagementStrategy<TransactionalConnection>> strategies =
        List.of(factory.manageForXa(perUse(own), perUse(RecordingXaConnection.provider("looked-own", true, ownPoolLooks)),
                                    new PoolingProfile(2, 1, 60), own),
                factory.managePooledForXa(perUse(pooled),
                                          perUse(RecordingXaConnection.provider("looked-pooled", true, providerPoolLooks)),
                                          pooled));
    try {
      // Three transactions separate the counts: the own pool looks once, the provider-pooled
      // strategy once per transaction.
      for (int i = 0; i < 3; i++) {
        tm.begin();
        for (ConnectionManagementStrategy<TransactionalConnection> strategy : strategies) {
          use(strategy);
        }
        tm.commit();
      }
      // the own pool looks at one fallback connection, the first, which it keeps as its first pooled one
      assertEquals(1, ownPoolLooks.size());
      // the provider-pooled strategy gives back each fallback connection it looked at
      assertEquals(3, providerPoolLooks.size());
      for (TransactionalConnection looked : providerPoolLooks) {
        assertTrue(((RecordingXaConnection) looked).calls.contains("close"), ((RecordingXaConnection) looked).name);
      }
    } finally {
      for (ConnectionManagementStrategy<TransactionalConnection> strategy : strategies) {
        strategy.close();
      }
    }
  }

  @Test
  void nonXaConnectionsComeFromTheFallbackStrategy() throws Exception {
    List<TransactionalConnection> made = new ArrayList<>();
    ConnectionProvider<TransactionalConnection> provider = RecordingXaConnection.provider("plain", false, made);
    ConnectionManagementStrategy<TransactionalConnection> strategy = strategyFactory()
        .manageForXa(RecordingXaConnection.perUse(provider), RecordingXaConnection.perUse(provider),
                     new PoolingProfile(2, 1, 60), provider);
    ConnectionHandler<TransactionalConnection> handler = strategy.getConnectionHandler();
    // A non-XA connection is the one the fallback strategy just made, not a pooled one.
    assertSame(made.get(made.size() - 1), handler.getConnection());
    strategy.getConnectionHandler();
    // Each handler makes a new connection: two handlers, two connections.
    assertEquals(2, made.size());
    strategy.close();
  }

  @Test
  void xaDataSourcePoolConnectionsJoinTheTransaction() throws Exception {
    RecordingXaDataSource database = new RecordingXaDataSource();
    database.setDatabaseName("orders-db");
    DataSourcePoolFactoryBean factory = new DataSourcePoolFactoryBean();
    factory.setName("orders-pool");
    // Pool of one to two connections, waiting at most 5 seconds to acquire one.
    factory.setMinPoolSize(1);
    factory.setMaxPoolSize(2);
    factory.setAcquireTimeoutSeconds(5);
    factory.setDataSource(database);
    BitronixXaDataSourceWrapper dataSource = factory.doGetObject();
    try {
      tm.begin();
      try (Connection connection = dataSource.getConnection()) {
        // The connection is used inside the transaction; the check below expects it to have been
        // enlisted.
        connection.createStatement();
      }
      tm.rollback();
      // MADE is shared across the class, keyed by database name, so a name of its own keeps this
      // list to this test's connections.
      List<String> calls = RecordingXaDataSource.MADE.get("orders-db").get(0).calls;
      // containsAll rather than equality, since the pool may make other calls on the connection.
      assertTrue(calls.containsAll(List.of("start", "end", "rollback")), calls.toString());
    } finally {
      dataSource.dispose();
    }
  }

  private static RecordingXaConnection use(ConnectionManagementStrategy<TransactionalConnection> strategy) throws Exception {
    ConnectionHandler<TransactionalConnection> handler = strategy.getConnectionHandler();
    RecordingXaConnection connection = (RecordingXaConnection) handler.getConnection();
    // Enlisted by hand, then released at once while still enlisted: the strategy must keep the
    // connection until the transaction ends.
    tm.getTransaction().enlistResource(connection.getXAResource());
    handler.release();
    return connection;
  }

  private static List<String> xaCalls(RecordingXaConnection connection) {
    // close is left out because when it happens depends on the kind of pooling.
    return connection.calls.stream().filter(c -> !c.equals("close")).collect(Collectors.toList());
  }
}
