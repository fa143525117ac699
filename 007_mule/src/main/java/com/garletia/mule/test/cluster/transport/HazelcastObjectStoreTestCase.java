/*
 * Exercises the Hazelcast-backed object store against a real cluster manager inside a Mule test
 * context. One spied cluster manager is built per class and put in the startup registry. Before
 * each test a fresh store is built on that manager's Hazelcast instance, and a started cluster
 * queue manager supplies a queue session. The tests cover store, retrieve, remove, contains, clear
 * and retrieveAll, the errors for missing or unserializable entries, use of a replacement
 * serializer, independence from queue transactions, and unregistration on dispose.
 */
package com.garletia.mule.test.cluster.transport;

import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.core.Is.is;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.spy;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;
import static org.mule.runtime.core.api.lifecycle.LifecycleUtils.initialiseIfNeeded;

import com.garletia.mule.runtime.module.cluster.internal.HazelcastClusterManager;
import com.garletia.mule.runtime.module.cluster.internal.HazelcastObjectStore;
import com.garletia.mule.runtime.module.cluster.internal.vm.ClusterQueueManager;
import com.garletia.mule.runtime.module.cluster.internal.vm.ClusterQueueSession;

import io.qameta.allure.Feature;
import io.qameta.allure.Story;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.mockito.ArgumentCaptor;
import org.mockito.junit.MockitoJUnit;
import org.mockito.junit.MockitoRule;
import org.mule.runtime.api.serialization.ObjectSerializer;
import org.mule.runtime.api.serialization.SerializationProtocol;
import org.mule.runtime.api.store.ObjectDoesNotExistException;
import org.mule.runtime.api.store.ObjectStoreException;
import org.mule.runtime.module.artifact.api.classloader.ClassLoaderRepository;
import org.mule.runtime.module.deployment.impl.internal.artifact.DefaultClassLoaderManager;
import org.mule.tck.junit4.AbstractMuleContextTestCase;
import org.mule.tck.junit4.rule.SystemProperty;

@Feature("Clustering")
@Story("ObjectStore data storage")
public class HazelcastObjectStoreTestCase extends AbstractMuleContextTestCase {

  @Rule
  public MockitoRule rule = MockitoJUnit.rule();

  // Define a unique id for the cluster
  @ClassRule
  public static SystemProperty clusterId = new SystemProperty("mule.clusterId", UUID.randomUUID().toString());

  /**
   * Static because it is built once in the class setup and shared by every test.
   */
  private static HazelcastClusterManager clusterManager;

  private ClusterQueueSession queueSession;
  private HazelcastObjectStore objectStore;

  @BeforeClass
  public static void createHazelcastManager() throws Exception {
    // Wraps the real manager in a spy so real cluster behaviour runs while calls such as
    // unregisterObjectStore are recorded for verification.
    clusterManager = spy((HazelcastClusterManager) HazelcastClusterManager.create(new DefaultClassLoaderManager()));
  }

  @AfterClass
  public static void disposeHazelcastManager() throws Exception {
    clusterManager.dispose();
  }

  @Override
  protected Map<String, Object> getStartUpRegistryObjects() {
    HashMap<String, Object> startUpRegistryObjects = new HashMap<>();
    // Places the shared spied manager in the startup registry under this key; the class loader
    // repository entry is only a mock.
    startUpRegistryObjects.put("_muleClusterManager", clusterManager);
    startUpRegistryObjects.put("_muleClassLoaderRepository", mock(ClassLoaderRepository.class));
    return startUpRegistryObjects;
  }

  @Before
  public void createObjectStore() throws Exception {
    objectStore = new HazelcastObjectStore(clusterManager.getHazelcastInstance());
    // A new store is created for every test on the shared Hazelcast instance and initialised
    // against the test's Mule context before use.
    initialiseIfNeeded(objectStore, true, muleContext);

    ClusterQueueManager clusterQueueManager = new ClusterQueueManager(clusterManager);
    clusterQueueManager.setMuleContext(muleContext);
    // The queue manager is initialised and then started before a session is requested from it;
    // only the transaction test uses that session.
    clusterQueueManager.initialise();
    clusterQueueManager.start();

    queueSession = (ClusterQueueSession) clusterQueueManager.getQueueSession();
  }

  @Test
  public void executeOperationOutsideTransaction() throws Exception {
    String value = "value";
    String key = "1";

    // The store call sits between begin and rollback of a queue session; the test expects the
    // value to survive the rollback, so the store must not take part in that transaction.
    queueSession.begin();
    objectStore.store(key, value);
    queueSession.rollback();

    assertThat(objectStore.retrieve(key), is(value));
  }

  @Test
  public void clear() throws Exception {
    String value = "value";
    String key = "1";

    objectStore.store(key, value);
    assertTrue(objectStore.contains(key));

    // After clear the key must be gone, and storing it again must succeed, so clear leaves the
    // store usable.
    objectStore.clear();
    assertFalse(objectStore.contains(key));

    objectStore.store(key, value);
    assertTrue(objectStore.contains(key));
  }

  @Test(expected = ObjectDoesNotExistException.class)
  public void failWhenRemoveAndEntryDoesNotExist() throws Exception {
    // The key is never stored, so remove is expected to throw ObjectDoesNotExistException rather
    // than return null; retrieve below has the same expectation.
    objectStore.remove("2");
  }

  @Test(expected = ObjectDoesNotExistException.class)
  public void failWhenRetriveAndEntryDoesNotExist() throws Exception {
    objectStore.retrieve("3");
  }

  @Test
  public void retrieveDoesNotRemove() throws Exception {
    String value = "value";
    String key = "4";

    objectStore.store(key, value);
    assertThat(objectStore.retrieve(key), is(value));
    // A second retrieve still returns the value, showing that retrieve reads without taking the
    // entry out.
    assertThat(objectStore.retrieve(key), is(value));
  }

  @Test
  public void defaultObjectSerializerIsUsed() throws Exception {
    final ObjectSerializer originalObjectSerializer = muleContext.getObjectSerializer();
    final ObjectSerializer wrappedObjectSerializer = mock(ObjectSerializer.class);
    // The real internal protocol wrapped in a spy, so values still serialize and deserialize while
    // each call is recorded; the mock outer serializer only hands this protocol out.
    final SerializationProtocol wrappedInternalSerializer = spy(originalObjectSerializer.getInternalProtocol());
    when(wrappedObjectSerializer.getInternalProtocol()).thenReturn(wrappedInternalSerializer);

    // The test expects the store to route its serialization through this replacement rather than
    // through the context's own serializer.
    objectStore.setObjectSerializer(wrappedObjectSerializer);

    String value = "value";
    String key = "key";
    objectStore.store("key", value);
    assertThat(objectStore.retrieve("key"), is(value));

    ArgumentCaptor<String> serializationCaptor = ArgumentCaptor.forClass(String.class);
    // Exactly one serialize call carrying the stored string is expected, since verify without a
    // count means once.
    verify(wrappedInternalSerializer).serialize(serializationCaptor.capture());
    assertThat(serializationCaptor.getValue(), is(value));

    ArgumentCaptor<byte[]> deserializationCaptor = ArgumentCaptor.forClass(byte[].class);
    verify(wrappedInternalSerializer).deserialize(deserializationCaptor.capture());
    // The bytes passed to deserialize are decoded again through the spied protocol to confirm they
    // give back the original string.
    assertThat((String) wrappedInternalSerializer.deserialize(deserializationCaptor.getValue()), is(value));
  }

  @Test(expected = ObjectStoreException.class)
  public void storeNotSerializable() throws ObjectStoreException {
    Map<Object, Object> value = new HashMap<>();
    Object obj = new Object();
    value.put("object", obj);
    // The HashMap itself is Serializable, so the cast compiles, but its plain Object value cannot
    // be serialized; storing it must fail with ObjectStoreException.
    objectStore.store("key", (Serializable) value);
  }

  @Test
  public void removeDoesRemove() throws Exception {
    String value = "value";
    String key = "5";

    objectStore.store(key, value);
    assertThat(objectStore.remove(key), is(value));
    assertFalse(objectStore.contains(key));
  }

  @Test
  public void disposeUnregistersObjectStoreFromHazelcastManager() {
    objectStore.dispose();
    // Disposing the store is expected to call back into the spied cluster manager to unregister
    // it.
    verify(clusterManager).unregisterObjectStore(objectStore);
  }

  /**
   * Every stored key must appear in the retrieved map, and its value must read back as the plain
   * string that was stored.
   */
  @Test
  public void retrieveAll() throws Exception {
    Map<String, String> values = new HashMap<>();
    values.put("hola don pepito", "hola don jose");
    values.put("vio usted a mi abuela", "a su abuela yo la vi");

    // store throws checked exceptions, which the lambda cannot pass on, so they are rethrown
    // unchecked to fail the test.
    values.forEach((key, value) -> {
      try {
        objectStore.store(key, value);
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    });

    Map<String, String> all = objectStore.retrieveAll();
    for (Map.Entry<String, String> entry : values.entrySet()) {
      assertTrue(all.containsKey(entry.getKey()));
      assertThat(all.get(entry.getKey()), is(entry.getValue()));
    }
  }
}
