package com.garletia.mule.runtime.module.cluster.internal;

import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.instanceOf;
import static org.hamcrest.Matchers.is;
import static org.hamcrest.Matchers.lessThan;
import static org.hamcrest.Matchers.nullValue;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.mule.runtime.api.artifact.ArtifactType.APP;

import com.garletia.mule.runtime.module.cluster.internal.vm.SwitchingClusterQueueManager;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.concurrent.locks.Lock;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.mule.runtime.api.lock.LockProvider;
import org.mule.runtime.api.queue.Queue;
import org.mule.runtime.api.queue.QueueSession;
import org.mule.runtime.api.store.ObjectAlreadyExistsException;
import org.mule.runtime.api.time.TimeSupplier;
import org.mule.runtime.core.api.config.DefaultMuleConfiguration;
import org.mule.runtime.core.internal.config.DefaultCustomizationService;
import org.mule.runtime.core.internal.context.DefaultMuleContext;
import org.mule.runtime.core.internal.serialization.JavaObjectSerializer;

/**
 * The services the cluster core extension swaps into an application, each seen from two nodes. The extension
 * is set up with a started cluster manager, just behind the cluster license check that initialise() runs.
 */
public class ClusterServicesTestCase {

  private static ClusterNodes nodes;
  private static App first;
  private static App second;

  /**
   * One node's view of the application "app": the services the extension put in, as the host would inject them.
   */
  static class App {

    final DefaultCustomizationService services = new DefaultCustomizationService();
    final DefaultMuleContext muleContext;

    App(HazelcastClusterManager manager) throws Exception {
      HazelcastClusterCoreExtension extension = new HazelcastClusterCoreExtension() {

        {
          hazelcastManager = manager;
        }
      };
      DefaultMuleConfiguration configuration = new DefaultMuleConfiguration();
      configuration.setId("app");
      muleContext = new DefaultMuleContext(configuration, new JavaObjectSerializer());
      extension.onArtifactCreated(APP, "app", services);
    }

    <T> T service(String id) {
      return services.<T>getService(id).get();
    }

    HazelcastObjectStore<Serializable> objectStore(String id) throws Exception {
      HazelcastObjectStore<Serializable> store = service(id);
      store.setObjectSerializer(muleContext.getObjectSerializer());
      store.setMuleConfiguration(muleContext.getConfiguration());
      store.initialise();
      return store;
    }

    QueueSession queueSession() throws Exception {
      SwitchingClusterQueueManager queueManager = service("_muleQueueManager");
      inject(queueManager, "muleContext", muleContext);
      queueManager.initialise();
      return queueManager.getQueueSession();
    }
  }

  static void inject(Object target, String fieldName, Object value) throws Exception {
    Field field = target.getClass().getDeclaredField(fieldName);
    field.setAccessible(true);
    field.set(target, value);
  }

  @BeforeAll
  public static void startNodes() throws Exception {
    nodes = new ClusterNodes(2);
    first = new App(nodes.start(1));
    second = new App(nodes.start(2));
    nodes.awaitSize(2);
  }

  @AfterAll
  public static void stopNodes() {
    nodes.disposeAll();
  }

  @Test
  public void objectStoresAreSharedByTheNodes() throws Exception {
    for (String id : new String[] {"_defaultInMemoryObjectStore", "_defaultPersistentObjectStore"}) {
      HazelcastObjectStore<Serializable> store1 = first.objectStore(id);
      HazelcastObjectStore<Serializable> store2 = second.objectStore(id);

      store1.store(id, "stored on node 1");
      assertThat(store2.retrieve(id), is("stored on node 1"));
      // No map store is configured, so the stores are not persistent.
      assertThat(store2.isPersistent(), is(false));
      assertThrows(ObjectAlreadyExistsException.class, () -> store2.store(id, "again"));

      store2.store("key", "in partition", "partition");
      assertThat(store1.retrieve("key", "partition"), is("in partition"));
      assertThat(store1.allPartitions().contains("partition"), is(true));
      assertThat(store1.remove(id), is("stored on node 1"));
      assertThat(store2.contains(id), is(false));
      store1.disposePartition("partition");
    }
  }

  @Test
  public void lockTakenOnOneNodeIsHeldForTheOther() throws Exception {
    LockProvider provider1 = first.service("_muleLockProvider");
    LockProvider provider2 = second.service("_muleLockProvider");

    Lock lock = provider1.createLock("poll");
    lock.lock();
    assertThat(provider2.createLock("poll").tryLock(), is(false));
    lock.unlock();
    Lock other = provider2.createLock("poll");
    assertThat(other.tryLock(), is(true));
    other.unlock();
  }

  @Test
  public void timeSupplierGivesTheClusterTime() {
    TimeSupplier timeSupplier = first.service("_muleTimeSupplier");

    assertThat(timeSupplier, instanceOf(HazelcastTimeSupplier.class));
    assertThat(Math.abs(timeSupplier.getAsLong() - System.currentTimeMillis()), lessThan(5000L));
  }

  @Test
  public void queuedMessagesAreTakenOnTheOtherNodeAfterCommit() throws Exception {
    QueueSession session1 = first.queueSession();
    QueueSession session2 = second.queueSession();
    Queue queue1 = session1.getQueue("orders");
    Queue queue2 = session2.getQueue("orders");

    queue1.put("plain");
    assertThat(queue2.poll(5000), is("plain"));

    session1.begin();
    queue1.put("in transaction");
    assertThat(queue2.poll(200), nullValue());
    session1.commit();
    assertThat(queue2.poll(5000), is("in transaction"));

    session1.begin();
    queue1.put("rolled back");
    session1.rollback();
    assertThat(queue2.poll(200), nullValue());
  }
}
