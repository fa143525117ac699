/*
 * Runs one set of object-store tests against a cluster of Hazelcast instances whose maps persist
 * through JDBC, once for each database and table-name strategy row that getParameters returns. The
 * Parameterized runner builds each row into the constructor. Before every test, init hands
 * configureInstance to the TestCluster, which applies the row's JDBC settings to each instance.
 * The tests then use stores 0 and 1 directly, or wrap them in ObjectStorePartition. After every
 * test, clean empties the stores, so each test can assume its keys start absent.
 */
package com.garletia.mule.test.cluster.transport;

import static java.util.Arrays.asList;
import static java.util.Collections.singletonMap;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.is;
import static org.hamcrest.Matchers.nullValue;
import static org.junit.rules.ExpectedException.none;
import static org.mockito.Mockito.mock;
import static org.mule.runtime.core.api.config.i18n.CoreMessages.objectAlreadyExists;
import static org.mule.runtime.core.api.config.i18n.CoreMessages.objectNotFound;

import com.hazelcast.core.HazelcastInstance;
import com.garletia.mule.runtime.module.cluster.api.persistence.query.IdempotentTableNameTransformerStrategy;
import com.garletia.mule.runtime.module.cluster.api.persistence.query.MD5TableNameTransformerStrategy;
import com.garletia.mule.runtime.module.cluster.internal.HazelcastObjectStore;
import com.garletia.mule.runtime.module.cluster.internal.config.persistence.JdbcMapStoreConfigConfigurator;
import com.garletia.mule.runtime.module.cluster.internal.persistence.JdbcMapStoreSerializationProtocol;
import com.garletia.mule.test.cluster.util.TestCluster;

import io.qameta.allure.Feature;
import io.qameta.allure.Story;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExpectedException;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;
import org.mule.runtime.api.serialization.SerializationProtocol;
import org.mule.runtime.api.store.ObjectAlreadyExistsException;
import org.mule.runtime.api.store.ObjectDoesNotExistException;
import org.mule.runtime.api.store.ObjectStoreException;
import org.mule.runtime.core.api.MuleContext;
import org.mule.runtime.core.internal.context.DefaultMuleContext;
import org.mule.runtime.core.internal.util.store.ObjectStorePartition;
import org.mule.runtime.extension.api.annotation.param.Parameter;
import org.mule.runtime.module.artifact.api.classloader.ClassLoaderRepository;
import org.mule.runtime.module.artifact.api.serializer.ArtifactObjectSerializer;
import org.mule.runtime.module.deployment.impl.internal.artifact.DefaultClassLoaderManager;
import org.mule.tck.junit4.AbstractMuleContextTestCase;
import org.mule.tck.junit4.rule.DynamicPort;

/**
 * Parameterized means every test method below runs once per row of getParameters, so a single
 * failing store behaviour shows up once per database and strategy pair.
 */
@Feature("Clustering")
@Story("ObjectStore JDBC persistence")
@RunWith(Parameterized.class)
public class HazelcastJdbcObjectStoreTestCase extends AbstractMuleContextTestCase {

  /**
   * The partition names are plain strings passed to both the partition-aware store methods and
   * ObjectStorePartition. Two names are needed to check that keys in one partition are not visible
   * from the other.
   */
  private static final String PARTITION_1_NAME = "myPartition1";
  private static final String PARTITION_2_NAME = "myPartition2";
  private static final String CLUSTER_NAME = "myCluster";
  private final String KEY = "key";
  private final String KEY_1 = "key1";
  private final String KEY_2 = "key2";
  private final String KEY_3 = "key3";
  private final String KEY_4 = "key4";
  private final String VALUE = "value";
  /**
   * The values have different Java types (int, boolean, double, String), so
   * severalValueTypesAreRetrievedCorrectly checks that each boxed type survives the persisted
   * round trip.
   */
  private final int VALUE_1 = 12;
  private final boolean VALUE_2 = true;
  private final double VALUE_3 = 21.5;
  private final String VALUE_4 = "value";

  @Parameter
  private final String testLabel;

  @Parameter
  private final String queryStrategy;

  @Parameter
  private final String jdbcUrl;

  @Parameter
  private final String driver;

  @Parameter
  private final String user;

  @Parameter
  private final String password;

  @Parameter
  private final String tableTransformStrategy;

  /**
   * The runner passes each String[] row positionally, in the column order given in the row
   * comments: label, query strategy, JDBC URL, driver class, user, password, table-name
   * transformer class name.
   */
  public HazelcastJdbcObjectStoreTestCase(String testLabel, String queryStrategy, String jdbcUrl, String driver, String user,
                                          String password, String tableTransformStrategy) {
    this.testLabel = testLabel;
    this.queryStrategy = queryStrategy;
    this.jdbcUrl = jdbcUrl;
    this.driver = driver;
    this.user = user;
    this.password = password;
    this.tableTransformStrategy = tableTransformStrategy;
  }

  private static List<String[]> getParametersWhichRequireDocker() {

    String configuredPortMySQL = System.getProperty("configuredPortMySQL");
    String configuredPortMicrosoftSQLServer = System.getProperty("configuredPortMicrosoftSQLServer");
    String configuredPortPostgreSQL = System.getProperty("configuredPortPostgreSQL");

    // The query strategy string (mysql, mssql, postgresql) is handed to
    // JdbcMapStoreConfigConfigurator unchanged, together with the driver class name that matches
    // each URL scheme.
    return asList(
                  // {TEST LABEL, QUERY STRATEGY, JDBC URL, DRIVER, USER, PASSWORD, TABLE NAME TRANSFORMER STRATEGY}
                  new String[] {"MySQL with MD5 table name transform", "mysql",
                      "jdbc:mysql://127.0.0.1:" + configuredPortMySQL + "/xe",
                      "com.mysql.cj.jdbc.Driver", "root",
                      "password", MD5TableNameTransformerStrategy.class.getName()},
                  new String[] {"MySQL with Idempotent table name transform", "mysql",
                      "jdbc:mysql://127.0.0.1:" + configuredPortMySQL + "/xe",
                      "com.mysql.cj.jdbc.Driver", "root",
                      "password", IdempotentTableNameTransformerStrategy.class.getName()},
                  new String[] {"Microsoft SQL Server with MD5 table name transform", "mssql",
                      "jdbc:sqlserver://127.0.0.1:" + configuredPortMicrosoftSQLServer
                          + ";databaseName=tempdb;encrypt=false",
                      "com.microsoft.sqlserver.jdbc.SQLServerDriver", "sa", "P@ssw0rd",
                      MD5TableNameTransformerStrategy.class.getName()},
                  new String[] {"Microsoft SQL Server with Idempotent table name transform", "mssql",
                      "jdbc:sqlserver://127.0.0.1:" + configuredPortMicrosoftSQLServer
                          + ";databaseName=tempdb;encrypt=false",
                      "com.microsoft.sqlserver.jdbc.SQLServerDriver", "sa", "P@ssw0rd",
                      IdempotentTableNameTransformerStrategy.class.getName()},
                  new String[] {"Postgres with MD5 table name transform", "postgresql",
                      "jdbc:postgresql://127.0.0.1:" + configuredPortPostgreSQL + "/postgres",
                      "org.postgresql.Driver", "postgres", "password",
                      MD5TableNameTransformerStrategy.class.getName()},
                  new String[] {"Postgres with Idempotent table name transform", "postgresql",
                      "jdbc:postgresql://127.0.0.1:" + configuredPortPostgreSQL + "/postgres",
                      "org.postgresql.Driver", "postgres", "password",
                      IdempotentTableNameTransformerStrategy.class.getName()}
    );
  }

  /**
   * Derby rows run with no external server because the embedded driver is used. The user and
   * password are null, and create=true lets the database be created on first connect.
   */
  private static List<String[]> getParametersWhichDontRequireDocker() {
    // Each strategy appears twice: once with an in-memory database (jdbc:derby:memory:) and once
    // with an on-disk one, so the four rows cover both storage modes for both strategies.
    return asList(
                  // {TEST LABEL, QUERY STRATEGY, JDBC URL, DRIVER, USER, PASSWORD, TABLE NAME TRANSFORMER STRATEGY}
                  new String[] {"Derby in memory with MD5 table name transform", "default",
                      "jdbc:derby:memory:derbyDB;create=true", "org.apache.derby.jdbc.EmbeddedDriver",
                      null, null, MD5TableNameTransformerStrategy.class.getName()},
                  new String[] {"Derby with MD5 table name transform", "default",
                      "jdbc:derby:derbyDB;create=true", "org.apache.derby.jdbc.EmbeddedDriver",
                      null, null, MD5TableNameTransformerStrategy.class.getName()},
                  new String[] {"Derby in memory with Idempotent table name transform", "default",
                      "jdbc:derby:memory:derbyDB;create=true", "org.apache.derby.jdbc.EmbeddedDriver",
                      null, null, IdempotentTableNameTransformerStrategy.class.getName()},
                  new String[] {"Derby with Idempotent table name transform", "default",
                      "jdbc:derby:derbyDB;create=true", "org.apache.derby.jdbc.EmbeddedDriver",
                      null, null, IdempotentTableNameTransformerStrategy.class.getName()}
    );
  }

  /**
   * The name pattern {0} uses the first column, the label, as the display name of each run.
   */
  @Parameterized.Parameters(name = "{0}")
  public static List<String[]> getParameters() {
    // A LinkedList copy is required because Arrays.asList returns a fixed-size list, and the
    // addAll below would throw UnsupportedOperationException on it.
    List<String[]> parameters = new LinkedList<>(getParametersWhichDontRequireDocker());

    // Boolean.valueOf returns true only for the text true, ignoring case. Leaving the property
    // unset, or setting it to anything else, keeps the Docker rows, giving ten runs instead of
    // four.
    boolean isDockerSkipped = Boolean.valueOf(System.getProperty("skipTestsWhichRequireDocker", "false"));
    if (!isDockerSkipped) {
      parameters.addAll(getParametersWhichRequireDocker());
    }
    return parameters;
  }

  /**
   * ExpectedException lets a test declare the exception type and message and then make the
   * throwing call as its last statement. Any assertion after that call would never run.
   */
  @Rule
  public ExpectedException expectedException = none();

  /**
   * Static field initializers run in textual order, so multicastPort is already constructed when
   * the TestCluster initializer below reads its number.
   */
  @ClassRule
  public static final DynamicPort multicastPort = new DynamicPort("mule.cluster.test.multicastPort");

  /**
   * The cluster is a class rule, so its instances are shared by every test method in a run.
   * Per-test isolation comes only from init and clean. The tests below use store indices 0 and 1.
   */
  @ClassRule
  public static final TestCluster testCluster = new TestCluster(CLUSTER_NAME, multicastPort.getNumber(), 2);

  /**
   * Puts a Mockito mock of ClassLoaderRepository into the startup registry under the key
   * _muleClassLoaderRepository. Calls on it return Mockito defaults rather than doing real
   * class-loader lookups.
   */
  @Override
  protected Map<String, Object> getStartUpRegistryObjects() {
    return singletonMap("_muleClassLoaderRepository", mock(ClassLoaderRepository.class));
  }

  /**
   * Runs before every test and every parameter row. The serializer is replaced first, and only
   * then are the cluster's object stores configured with this row's JDBC settings.
   */
  @Before
  public void init() throws Exception {
    // The replacement needs the concrete DefaultMuleContext setter. Any other context type keeps
    // its own serializer and skips this step.
    if (muleContext instanceof DefaultMuleContext) {
      ArtifactObjectSerializer objectSerializer =
          new ArtifactObjectSerializer(new DefaultClassLoaderManager(), muleContext.getExecutionClassLoader());
      ((DefaultMuleContext) muleContext).setObjectSerializer(objectSerializer);
    }
    // configureInstance is passed as a callback, so the current row's fields are what the cluster
    // applies to each HazelcastInstance.
    testCluster.configureObjectStores(muleContext, this::configureInstance);
  }

  /**
   * Runs after every test, including tests that end by throwing an expected exception, such as
   * alreadyPresentKeyThrowsException, which leaves KEY stored. Without this, the next test's
   * opening contains(...) is(false) checks would fail.
   */
  @After
  public void clean() throws ObjectStoreException {
    testCluster.cleanupObjectStores(muleContext);
  }

  /**
   * Checks the store, contains and clear cycle on the default partition of store 0. The final
   * assertion shows that clear() removes the key rather than leaving it in place.
   */
  @Test
  public void objectPresentAfterAddingToObjectStore() throws ObjectStoreException {
    HazelcastObjectStore<Serializable> hazelcastObjectStore = testCluster.getObjectStore(0);
    assertThat(hazelcastObjectStore.contains(KEY), is(false));
    hazelcastObjectStore.store(KEY, VALUE);
    assertThat(hazelcastObjectStore.contains(KEY), is(true));
    hazelcastObjectStore.clear();
    assertThat(hazelcastObjectStore.contains(KEY), is(false));
  }

  /**
   * Extends the previous test with retrieve. is(VALUE) compares by equals, so the check passes if
   * the stored String comes back equal, even when it is a different object after persistence.
   */
  @Test
  public void retrievedObjectIsTheSameThatTheStoredOne() throws ObjectStoreException {
    HazelcastObjectStore<Serializable> hazelcastObjectStore = testCluster.getObjectStore(0);
    assertThat(hazelcastObjectStore.contains(KEY), is(false));
    hazelcastObjectStore.store(KEY, VALUE);
    assertThat(hazelcastObjectStore.contains(KEY), is(true));
    assertThat(hazelcastObjectStore.retrieve(KEY), is(VALUE));
    hazelcastObjectStore.clear();
    assertThat(hazelcastObjectStore.contains(KEY), is(false));
  }

  /**
   * Uses the overloads that take a partition name as their last argument, so KEY is scoped to
   * myPartition1 and clear(PARTITION_1_NAME) empties only that partition.
   */
  @Test
  public void objectPresentAfterAddingItToPartitionUsingObjectStoreAPI() throws ObjectStoreException {
    HazelcastObjectStore<Serializable> hazelcastObjectStore = testCluster.getObjectStore(0);
    new ObjectStorePartition<Serializable>(PARTITION_1_NAME, hazelcastObjectStore);
    assertThat(hazelcastObjectStore.contains(KEY, PARTITION_1_NAME), is(false));
    hazelcastObjectStore.store(KEY, VALUE, PARTITION_1_NAME);
    assertThat(hazelcastObjectStore.contains(KEY, PARTITION_1_NAME), is(true));
    assertThat(hazelcastObjectStore.retrieve(KEY, PARTITION_1_NAME), is(VALUE));
    hazelcastObjectStore.clear(PARTITION_1_NAME);
    assertThat(hazelcastObjectStore.contains(KEY, PARTITION_1_NAME), is(false));
  }

  /**
   * The same cycle through ObjectStorePartition, whose methods take no partition argument. The
   * partition name is fixed at construction to myPartition1 on store 0.
   */
  @Test
  public void objectPresentAfterAddingItToPartitionUsingPartitionAPI() throws ObjectStoreException {
    HazelcastObjectStore<Serializable> hazelcastObjectStore = testCluster.getObjectStore(0);
    ObjectStorePartition<Serializable> partition =
        new ObjectStorePartition<Serializable>(PARTITION_1_NAME, hazelcastObjectStore);
    assertThat(partition.contains(KEY), is(false));
    partition.store(KEY, VALUE);
    assertThat(partition.contains(KEY), is(true));
    assertThat(partition.retrieve(KEY), is(VALUE));
    partition.clear();
    assertThat(partition.contains(KEY), is(false));
  }

  /**
   * Two partitions over the same store hold KEY_1 and KEY_2 separately. Each key must be visible
   * only through its own partition, whether checked with the wrappers or with the store's
   * partition-name overloads.
   */
  @Test
  public void cannotRetrieveObjectsStoredInOtherPartition() throws ObjectStoreException {
    HazelcastObjectStore<Serializable> hazelcastObjectStore = testCluster.getObjectStore(0);
    ObjectStorePartition<Serializable> partition1 =
        new ObjectStorePartition<Serializable>(PARTITION_1_NAME, hazelcastObjectStore);
    ObjectStorePartition<Serializable> partition2 =
        new ObjectStorePartition<Serializable>(PARTITION_2_NAME, hazelcastObjectStore);
    // The eight false checks before storing make sure earlier tests left nothing behind, so the
    // true results later can only come from the two store calls here.
    assertThat(partition1.contains(KEY_1), is(false));
    assertThat(partition1.contains(KEY_2), is(false));
    assertThat(partition2.contains(KEY_1), is(false));
    assertThat(partition2.contains(KEY_2), is(false));
    assertThat(hazelcastObjectStore.contains(KEY_1, PARTITION_1_NAME), is(false));
    assertThat(hazelcastObjectStore.contains(KEY_2, PARTITION_1_NAME), is(false));
    assertThat(hazelcastObjectStore.contains(KEY_1, PARTITION_2_NAME), is(false));
    assertThat(hazelcastObjectStore.contains(KEY_2, PARTITION_2_NAME), is(false));
    partition1.store(KEY_1, VALUE_1);
    partition2.store(KEY_2, VALUE_2);
    assertThat(partition1.contains(KEY_1), is(true));
    assertThat(partition1.contains(KEY_2), is(false));
    assertThat(partition2.contains(KEY_1), is(false));
    assertThat(partition2.contains(KEY_2), is(true));
    assertThat(hazelcastObjectStore.contains(KEY_1, PARTITION_1_NAME), is(true));
    assertThat(hazelcastObjectStore.contains(KEY_2, PARTITION_1_NAME), is(false));
    assertThat(hazelcastObjectStore.contains(KEY_1, PARTITION_2_NAME), is(false));
    assertThat(hazelcastObjectStore.contains(KEY_2, PARTITION_2_NAME), is(true));
    // Removal uses the store's partition-name overload for keys that were stored through the
    // wrappers, showing the two APIs address the same entries.
    hazelcastObjectStore.remove(KEY_1, PARTITION_1_NAME);
    hazelcastObjectStore.remove(KEY_2, PARTITION_2_NAME);
    assertThat(hazelcastObjectStore.contains(KEY_1, PARTITION_1_NAME), is(false));
    assertThat(hazelcastObjectStore.contains(KEY_2, PARTITION_1_NAME), is(false));
    assertThat(hazelcastObjectStore.contains(KEY_1, PARTITION_2_NAME), is(false));
    assertThat(hazelcastObjectStore.contains(KEY_2, PARTITION_2_NAME), is(false));
  }

  /**
   * Same isolation check, but partition2 wraps store 1. Store 1 writes KEY_2, and store 0 then
   * finds it under myPartition2, so data written by one instance is read through another.
   */
  @Test
  public void cannotRetrieveObjectsStoredInOtherPartitionUsingTwoObjectStores() throws ObjectStoreException {
    HazelcastObjectStore<Serializable> hazelcastObjectStore1 = testCluster.getObjectStore(0);
    HazelcastObjectStore<Serializable> hazelcastObjectStore2 = testCluster.getObjectStore(1);
    ObjectStorePartition<Serializable> partition1 =
        new ObjectStorePartition<Serializable>(PARTITION_1_NAME, hazelcastObjectStore1);
    ObjectStorePartition<Serializable> partition2 =
        new ObjectStorePartition<Serializable>(PARTITION_2_NAME, hazelcastObjectStore2);
    assertThat(partition1.contains(KEY_1), is(false));
    assertThat(partition1.contains(KEY_2), is(false));
    assertThat(partition2.contains(KEY_1), is(false));
    assertThat(partition2.contains(KEY_2), is(false));
    assertThat(hazelcastObjectStore1.contains(KEY_1, PARTITION_1_NAME), is(false));
    assertThat(hazelcastObjectStore1.contains(KEY_2, PARTITION_1_NAME), is(false));
    assertThat(hazelcastObjectStore1.contains(KEY_1, PARTITION_2_NAME), is(false));
    assertThat(hazelcastObjectStore1.contains(KEY_2, PARTITION_2_NAME), is(false));
    partition1.store(KEY_1, VALUE_1);
    partition2.store(KEY_2, VALUE_2);
    assertThat(partition1.contains(KEY_1), is(true));
    assertThat(partition1.contains(KEY_2), is(false));
    assertThat(partition2.contains(KEY_1), is(false));
    assertThat(partition2.contains(KEY_2), is(true));
    assertThat(hazelcastObjectStore1.contains(KEY_1, PARTITION_1_NAME), is(true));
    assertThat(hazelcastObjectStore1.contains(KEY_2, PARTITION_1_NAME), is(false));
    assertThat(hazelcastObjectStore1.contains(KEY_1, PARTITION_2_NAME), is(false));
    assertThat(hazelcastObjectStore1.contains(KEY_2, PARTITION_2_NAME), is(true));
    // Both removals go through store 0, including KEY_2, which was written by store 1.
    hazelcastObjectStore1.remove(KEY_1, PARTITION_1_NAME);
    hazelcastObjectStore1.remove(KEY_2, PARTITION_2_NAME);
    assertThat(hazelcastObjectStore1.contains(KEY_1, PARTITION_1_NAME), is(false));
    assertThat(hazelcastObjectStore1.contains(KEY_2, PARTITION_1_NAME), is(false));
    assertThat(hazelcastObjectStore1.contains(KEY_1, PARTITION_2_NAME), is(false));
    assertThat(hazelcastObjectStore1.contains(KEY_2, PARTITION_2_NAME), is(false));
  }

  /**
   * Both wrappers share the name myPartition1 but sit on different instances. Each key stored
   * through one is visible through the other, and removals through store 0 also disappear from
   * store 1.
   */
  @Test
  public void objectsSavedInAPartitionOfAnInstanceCanBeAccessedFromAnother() throws ObjectStoreException {
    HazelcastObjectStore<Serializable> hazelcastObjectStore1 = testCluster.getObjectStore(0);
    HazelcastObjectStore<Serializable> hazelcastObjectStore2 = testCluster.getObjectStore(1);
    ObjectStorePartition<Serializable> partition1 =
        new ObjectStorePartition<Serializable>(PARTITION_1_NAME, hazelcastObjectStore1);
    ObjectStorePartition<Serializable> partition2 =
        new ObjectStorePartition<Serializable>(PARTITION_1_NAME, hazelcastObjectStore2);
    assertThat(partition1.contains(KEY_1), is(false));
    assertThat(partition1.contains(KEY_2), is(false));
    assertThat(partition2.contains(KEY_1), is(false));
    assertThat(partition2.contains(KEY_2), is(false));
    assertThat(hazelcastObjectStore1.contains(KEY_1, PARTITION_1_NAME), is(false));
    assertThat(hazelcastObjectStore1.contains(KEY_2, PARTITION_1_NAME), is(false));
    assertThat(hazelcastObjectStore2.contains(KEY_1, PARTITION_1_NAME), is(false));
    assertThat(hazelcastObjectStore2.contains(KEY_2, PARTITION_1_NAME), is(false));
    partition1.store(KEY_1, VALUE_1);
    partition2.store(KEY_2, VALUE_2);
    assertThat(partition1.contains(KEY_1), is(true));
    assertThat(partition1.contains(KEY_2), is(true));
    assertThat(partition2.contains(KEY_1), is(true));
    assertThat(partition2.contains(KEY_2), is(true));
    assertThat(hazelcastObjectStore1.contains(KEY_1, PARTITION_1_NAME), is(true));
    assertThat(hazelcastObjectStore1.contains(KEY_2, PARTITION_1_NAME), is(true));
    assertThat(hazelcastObjectStore2.contains(KEY_1, PARTITION_1_NAME), is(true));
    assertThat(hazelcastObjectStore2.contains(KEY_2, PARTITION_1_NAME), is(true));
    // remove returns the removed value. For example, KEY_1 was stored as the int 12, so the
    // returned Integer must equal 12, and afterwards neither instance still contains KEY_1.
    assertThat(hazelcastObjectStore1.remove(KEY_1, PARTITION_1_NAME), is(VALUE_1));
    assertThat(hazelcastObjectStore1.contains(KEY_1, PARTITION_1_NAME), is(false));
    assertThat(hazelcastObjectStore2.contains(KEY_1, PARTITION_1_NAME), is(false));
    assertThat(hazelcastObjectStore1.remove(KEY_2, PARTITION_1_NAME), is(VALUE_2));
    assertThat(hazelcastObjectStore1.contains(KEY_2, PARTITION_1_NAME), is(false));
    assertThat(hazelcastObjectStore2.contains(KEY_2, PARTITION_1_NAME), is(false));
  }

  /**
   * retrieve(null) must fail with a NullPointerException carrying exactly this message, rather
   * than an ObjectStoreException.
   */
  @Test
  public void keyCannotBeNull() throws ObjectStoreException {
    HazelcastObjectStore<Serializable> hazelcastObjectStore = testCluster.getObjectStore(0);
    expectedException.expect(NullPointerException.class);
    expectedException.expectMessage("Null key is not allowed!");
    hazelcastObjectStore.retrieve(null);
  }

  /**
   * A key never stored is reported as ObjectDoesNotExistException. The message is built with the
   * same CoreMessages.objectNotFound helper, so the test stays tied to that wording rather than to
   * a literal.
   */
  @Test
  public void missingKeyOnRetrieveThrowsException() throws ObjectStoreException {
    HazelcastObjectStore<Serializable> hazelcastObjectStore = testCluster.getObjectStore(0);
    expectedException.expect(ObjectDoesNotExistException.class);
    expectedException.expectMessage(objectNotFound(KEY).getMessage());
    hazelcastObjectStore.retrieve(KEY);
  }

  /**
   * remove of an absent key throws too, the same way as retrieve, rather than returning null.
   * storeNullValueIsValid shows that a stored null is a different case.
   */
  @Test
  public void missingKeyOnRemoveThrowsException() throws ObjectStoreException {
    HazelcastObjectStore<Serializable> hazelcastObjectStore = testCluster.getObjectStore(0);
    expectedException.expect(ObjectDoesNotExistException.class);
    expectedException.expectMessage(objectNotFound(KEY).getMessage());
    hazelcastObjectStore.remove(KEY);
  }

  /**
   * Storing the same key twice is rejected, not treated as an overwrite. The first store must
   * succeed, and only the second call is expected to throw.
   */
  @Test
  public void alreadyPresentKeyThrowsException() throws ObjectStoreException {
    HazelcastObjectStore<Serializable> hazelcastObjectStore = testCluster.getObjectStore(0);
    hazelcastObjectStore.store(KEY, VALUE);
    assertThat(hazelcastObjectStore.contains(KEY), is(true));
    expectedException.expect(ObjectAlreadyExistsException.class);
    expectedException.expectMessage(objectAlreadyExists(KEY).getMessage());
    hazelcastObjectStore.store(KEY, VALUE);
  }

  /**
   * The duplicate check spans instances: KEY written through store 0 is already present in store
   * 1, so store 1's own store call is rejected.
   */
  @Test
  public void alreadyPresentKeyExceptionIsThrownEvenUsingDifferentInstances() throws ObjectStoreException {
    HazelcastObjectStore<Serializable> hazelcastObjectStore1 = testCluster.getObjectStore(0);
    HazelcastObjectStore<Serializable> hazelcastObjectStore2 = testCluster.getObjectStore(1);
    hazelcastObjectStore1.store(KEY, VALUE);
    assertThat(hazelcastObjectStore1.contains(KEY), is(true));
    assertThat(hazelcastObjectStore2.contains(KEY), is(true));
    expectedException.expect(ObjectAlreadyExistsException.class);
    expectedException.expectMessage(objectAlreadyExists(KEY).getMessage());
    hazelcastObjectStore2.store(KEY, VALUE);
  }

  /**
   * Values written by store 0 are read and removed through store 1. The int 12, true, 21.5 and the
   * String come back as Integer, Boolean, Double and String that are equal to the originals.
   */
  @Test
  public void severalValueTypesAreRetrievedCorrectly() throws ObjectStoreException {
    HazelcastObjectStore<Serializable> hazelcastObjectStore1 = testCluster.getObjectStore(0);
    HazelcastObjectStore<Serializable> hazelcastObjectStore2 = testCluster.getObjectStore(1);
    hazelcastObjectStore1.store(KEY_1, VALUE_1);
    hazelcastObjectStore1.store(KEY_2, VALUE_2);
    hazelcastObjectStore1.store(KEY_3, VALUE_3);
    hazelcastObjectStore1.store(KEY_4, VALUE_4);
    assertThat(hazelcastObjectStore2.retrieve(KEY_1), is(VALUE_1));
    assertThat(hazelcastObjectStore2.retrieve(KEY_2), is(VALUE_2));
    assertThat(hazelcastObjectStore2.retrieve(KEY_3), is(VALUE_3));
    assertThat(hazelcastObjectStore2.retrieve(KEY_4), is(VALUE_4));
    // Removing all four keys here also leaves the stores empty without relying only on clean.
    assertThat(hazelcastObjectStore2.remove(KEY_1), is(VALUE_1));
    assertThat(hazelcastObjectStore2.remove(KEY_2), is(VALUE_2));
    assertThat(hazelcastObjectStore2.remove(KEY_3), is(VALUE_3));
    assertThat(hazelcastObjectStore2.remove(KEY_4), is(VALUE_4));
  }

  /**
   * A null value is stored as a present entry: contains is true and retrieve returns null on both
   * instances. This differs from an absent key, for which retrieve and remove throw.
   */
  @Test
  public void storeNullValueIsValid() throws ObjectStoreException {
    HazelcastObjectStore<Serializable> hazelcastObjectStore1 = testCluster.getObjectStore(0);
    HazelcastObjectStore<Serializable> hazelcastObjectStore2 = testCluster.getObjectStore(1);
    hazelcastObjectStore1.store(KEY, null);
    assertThat(hazelcastObjectStore1.contains(KEY), is(true));
    assertThat(hazelcastObjectStore1.retrieve(KEY), nullValue());
    assertThat(hazelcastObjectStore2.contains(KEY), is(true));
    assertThat(hazelcastObjectStore2.retrieve(KEY), nullValue());
    // remove of the null-valued entry returns null and does not throw, and the entry is then gone
    // from both instances.
    assertThat(hazelcastObjectStore2.remove(KEY), nullValue());
    assertThat(hazelcastObjectStore1.contains(KEY), is(false));
    assertThat(hazelcastObjectStore2.contains(KEY), is(false));
  }

  /**
   * Called once for each HazelcastInstance the TestCluster configures. Each call builds a new
   * serialization protocol and writes this row's JDBC settings into that instance's Config.
   */
  private void configureInstance(HazelcastInstance instance) {
    SerializationProtocol serializationProtocol = new JdbcMapStoreSerializationProtocol(new DefaultClassLoaderManager());

    // The choice compares full class names as strings. A row naming the Idempotent class uses the
    // overload without a strategy argument. Any other name, MD5 in every row here, is passed as
    // the strategy together with empty Properties.
    if (tableTransformStrategy.equals(IdempotentTableNameTransformerStrategy.class.getName())) {
      JdbcMapStoreConfigConfigurator.configure(instance.getConfig(), jdbcUrl, driver, user, password, queryStrategy,
                                               serializationProtocol);
    } else {
      JdbcMapStoreConfigConfigurator.configure(instance.getConfig(), jdbcUrl, driver, user, password, queryStrategy,
                                               serializationProtocol, tableTransformStrategy, new Properties());
    }
  }

  /**
   * Creates the context through the base class overload that takes the name test_server, so every
   * run uses the same context setup.
   */
  @Override
  protected MuleContext createMuleContext() throws Exception {
    return createMuleContext("test_server");
  }
}
