/*
 * Integration tests for the QueueStore that ClusterQueueManager hands out, run against a real
 * single-member Hazelcast instance. Each test gets a fresh instance with a random cluster name and
 * AWS, multicast and TCP/IP joining all disabled, so it cannot join another member. The manager
 * receives a mocked cluster manager that returns this instance, the test's Mule context, a mocked
 * configuration whose working directory is a temporary folder, and the context's serializer, and
 * only then is it initialised. Queues are set up by configuring a capacity under one fixed name
 * before fetching the queue, so tests that need a different capacity override it for that name.
 * The tests cover FIFO order, capacity limits, untake, clear, poll timeouts, peek, use of the
 * serializer's internal protocol and an XA branch timeout.
 */
package com.garletia.mule.runtime.module.cluster.internal.vm;

import static com.hazelcast.core.Hazelcast.newHazelcastInstance;
import static com.hazelcast.spi.properties.ClusterProperty.WAIT_SECONDS_BEFORE_JOIN;
import static com.garletia.mule.runtime.module.cluster.internal.serialization.ClusterDistributedObjectSerializer.configureInto;
import static javax.transaction.xa.XAException.XA_RBTIMEOUT;
import static javax.transaction.xa.XAResource.TMNOFLAGS;
import static javax.transaction.xa.XAResource.TMSUCCESS;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.is;
import static org.hamcrest.core.IsNull.nullValue;
import static org.junit.Assert.assertThrows;
import static org.mockito.ArgumentCaptor.forClass;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.spy;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;
import static org.mule.runtime.core.internal.context.DefaultMuleContext.currentMuleContext;

import com.hazelcast.config.Config;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.transaction.impl.xa.SerializableXID;
import com.garletia.mule.runtime.module.cluster.internal.HazelcastClusterManager;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;
import java.util.UUID;

import javax.transaction.xa.XAException;
import javax.transaction.xa.Xid;

import org.junit.After;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Ignore;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.mockito.ArgumentCaptor;
import org.mule.runtime.api.exception.MuleException;
import org.mule.runtime.api.message.Message;
import org.mule.runtime.api.queue.DefaultQueueConfiguration;
import org.mule.runtime.api.serialization.ObjectSerializer;
import org.mule.runtime.api.serialization.SerializationProtocol;
import org.mule.runtime.api.store.ObjectStoreException;
import org.mule.runtime.core.api.config.MuleConfiguration;
import org.mule.runtime.core.api.event.CoreEvent;
import org.mule.runtime.core.internal.util.queue.QueueStore;
import org.mule.runtime.module.artifact.api.classloader.ClassLoaderRepository;
import org.mule.tck.junit4.AbstractMuleContextTestCase;
import org.mule.tck.junit4.rule.SystemProperty;
import org.mule.tck.util.MuleContextUtils;

public class ClusterQueueStoreVmTestCase extends AbstractMuleContextTestCase {

  /**
   * As a class rule, the property is set before any instance in this class starts and is restored
   * after the last test. A value of 0 skips the wait before joining.
   */
  @ClassRule
  public static SystemProperty waitSecondsBeforeJoin =
      new SystemProperty(WAIT_SECONDS_BEFORE_JOIN.getName(), "0");

  public static final String QUEUE_NAME = "testQueue";

  private HazelcastInstance instance;
  private ClusterQueueManager clusterQueueManager;
  public static final String VALUE = "value";
  public static final String ANOTHER_VALUE = "value2";
  public static final long OFFER_TIMEOUT = 10;
  public static final int NUMBER_OF_ITEMS = 10;
  public static final int LONG_POLL_TIMEOUT = 100;
  public static final int SHORT_POLL_TIMEOUT = 100;

  @Rule
  public TemporaryFolder temporaryFolder = new TemporaryFolder();
  private MuleConfiguration muleConfiguration;

  /**
   * Capacity 0 does not limit the queue in these tests: all ten offers in offerSeveralRetrieveAll
   * come back out.
   */
  protected QueueStore createQueue() {
    return createQueueWithCapacity(0);
  }

  protected QueueStore createQueueWithCapacity(int capacity) {
    return createQueueInfoDelegate(capacity);
  }

  @Override
  protected Map<String, Object> getStartUpRegistryObjects() {
    // Puts a mocked ClassLoaderRepository into the registry under that key when the context
    // starts.
    return Collections.singletonMap("_muleClassLoaderRepository", mock(ClassLoaderRepository.class));
  }

  @Before
  public void setUp() {
    // Code that reads the current context during a test finds this test's context, and the After
    // method clears it so it does not carry into later tests.
    currentMuleContext.set(muleContext);
  }

  @After
  public void teardown() {
    currentMuleContext.set(null);
  }

  @Before
  public void createHazelcastInstance() throws Exception {
    muleConfiguration = mock(MuleConfiguration.class);
    // Anything the manager writes under its working directory goes to a folder that the rule
    // deletes after each test.
    when(muleConfiguration.getWorkingDirectory()).thenReturn(temporaryFolder.getRoot().getAbsolutePath());
    Config config = new Config();
    config.setClusterName(UUID.randomUUID().toString());
    config.getNetworkConfig().getJoin().getAwsConfig().setEnabled(false);
    config.getNetworkConfig().getJoin().getMulticastConfig().setEnabled(false);
    config.getNetworkConfig().getJoin().getTcpIpConfig().setEnabled(false);
    // Registers the cluster serializer on the config, which has to happen before
    // newHazelcastInstance because the instance reads its config when it starts.
    configureInto(config);
    instance = newHazelcastInstance(config);
    HazelcastClusterManager mockHazelcastManager = mock(HazelcastClusterManager.class);
    when(mockHazelcastManager.getHazelcastInstance()).thenReturn(instance);
    clusterQueueManager = new ClusterQueueManager(mockHazelcastManager);
    clusterQueueManager.setMuleContext(muleContext);
    clusterQueueManager.setMuleConfiguration(muleConfiguration);
    clusterQueueManager.setObjectSerializer(muleContext.getObjectSerializer());
    clusterQueueManager.initialise();
  }

  @After
  public void destroyHazelcastInstance() throws MuleException {
    // The manager is stopped while the instance is still running, and only then is the instance
    // shut down.
    clusterQueueManager.stop();
    instance.shutdown();
  }


  protected QueueStore createQueueInfoDelegate(int capacity) {
    // The configuration is set before getQueue, so the queue returned by getQueue has the
    // requested capacity.
    clusterQueueManager.setQueueConfiguration(QUEUE_NAME, new DefaultQueueConfiguration(capacity, false));
    return clusterQueueManager.getQueue(QUEUE_NAME);
  }

  @Test
  public void offerAndPollSingleValue() throws InterruptedException, ObjectStoreException {
    QueueStore queue = createQueue();
    queue.offer(VALUE, 0, OFFER_TIMEOUT);
    Serializable result = queue.poll(OFFER_TIMEOUT);
    assertThat((String) result, is(VALUE));
  }

  @Test
  public void offerAndPollTwice() throws Exception {
    QueueStore queue = createQueue();
    queue.putNow(VALUE);
    Serializable value = queue.poll(LONG_POLL_TIMEOUT);
    assertThat((String) value, is(VALUE));
    // On an empty queue this poll waits the full LONG_POLL_TIMEOUT of 100 ms and then returns
    // null.
    assertThat(queue.poll(LONG_POLL_TIMEOUT), nullValue());
  }

  @Test
  public void untakeAndPoll() throws Exception {
    QueueStore queue = createQueue();
    // Untake on an empty queue makes the value pollable; its position relative to other elements
    // is not checked here.
    queue.untake(VALUE);
    Serializable result = queue.poll(OFFER_TIMEOUT);
    assertThat((String) result, is(VALUE));
  }

  @Test
  public void failIfThereIsNoCapacity() throws Exception {
    // With capacity 1, the first offer fills the only slot, and the second waits OFFER_TIMEOUT (10
    // ms) and then returns false.
    QueueStore queue = createQueueWithCapacity(1);

    assertThat(queue.offer(VALUE, 0, OFFER_TIMEOUT), is(true));
    assertThat(queue.offer(VALUE, 0, OFFER_TIMEOUT), is(false));
  }

  @Test
  public void allowOfferWhenThereIsCapacity() throws Exception {
    QueueStore queue = createQueueWithCapacity(1);

    assertThat(queue.offer(VALUE, 0, OFFER_TIMEOUT), is(true));
    // Polling frees the single slot, so the next offer succeeds.
    queue.poll(OFFER_TIMEOUT);
    assertThat(queue.offer(VALUE, 0, OFFER_TIMEOUT), is(true));
  }

  @Ignore
  @Test
  public void untakeAddsElementFirst() throws Exception {}

  @Test
  public void clearEmptiesTheQueue() throws Exception {
    QueueStore queue = createQueue();
    queue.putNow(VALUE);
    queue.putNow(ANOTHER_VALUE);

    queue.clear();

    assertThat(queue.poll(LONG_POLL_TIMEOUT), nullValue());
  }

  @Test
  public void pollDoesNotReturnsUntilPollTimeout() throws Exception {
    QueueStore queue = createQueue();
    long initialTime = System.currentTimeMillis();
    queue.poll(LONG_POLL_TIMEOUT);
    // An elapsed time of at least 100 ms shows that a poll on an empty queue blocks for its whole
    // timeout rather than returning early.
    assertThat(System.currentTimeMillis() - initialTime >= LONG_POLL_TIMEOUT, is(true));
  }

  @Test
  public void peekDoesNotRemoveElement() throws Exception {
    QueueStore queue = createQueue();
    queue.putNow(VALUE);

    // Getting VALUE from peek and then from poll shows that peek left the element in place.
    assertThat((String) queue.peek(), is(VALUE));
    assertThat((String) queue.poll(LONG_POLL_TIMEOUT), is(VALUE));
  }

  @Test
  public void offerSeveralRetrieveAll() throws Exception {
    QueueStore queue = createQueue();
    for (int i = 0; i < NUMBER_OF_ITEMS; i++)
      queue.offer(String.valueOf(i), 0, OFFER_TIMEOUT);

    // The values come back as "0" through "9" in offer order, which confirms FIFO order.
    for (int i = 0; i < NUMBER_OF_ITEMS; i++)
      assertThat((String) queue.poll(OFFER_TIMEOUT), is(String.valueOf(i)));
  }

  @Test
  public void offerSeveralRetrieveAllMuleEvents() throws Exception {
    QueueStore queue = createQueue();
    ArrayList<CoreEvent> events = new ArrayList<>(NUMBER_OF_ITEMS);
    for (int i = 0; i < NUMBER_OF_ITEMS; i++) {
      // The test compares context ids rather than the events themselves, because what comes back
      // has gone through serialization and need not be the same instance.
      final CoreEvent testEvent = MuleContextUtils.eventBuilder().message(Message.of("some data")).build();
      events.add(testEvent);
      queue.offer(testEvent, 0, OFFER_TIMEOUT);
    }

    for (int i = 0; i < NUMBER_OF_ITEMS; i++)
      assertThat(((CoreEvent) queue.poll(OFFER_TIMEOUT)).getContext().getId().equals(events.get(i).getContext().getId()), is(true));
  }

  @Test
  public void defaultObjectSerializerIsUsed() throws Exception {
    ObjectSerializer originalObjectSerializer = muleContext.getObjectSerializer();
    ObjectSerializer wrappedObjectSerializer = mock(ObjectSerializer.class);
    // The spy keeps the real protocol behaviour, so offer and poll still work, while recording the
    // calls. The mocked ObjectSerializer stubs only getInternalProtocol.
    SerializationProtocol wrappedInternalSerializer = spy(originalObjectSerializer.getInternalProtocol());
    when(wrappedObjectSerializer.getInternalProtocol()).thenReturn(wrappedInternalSerializer);
    clusterQueueManager.setObjectSerializer(wrappedObjectSerializer);

    // Runs the single-value round trip again, now with the wrapped serializer set on the manager.
    offerAndPollSingleValue();

    ArgumentCaptor<String> serializationCaptor = forClass(String.class);
    // The default verify mode means exactly one serialize call, made with VALUE, and likewise
    // exactly one deserialize call.
    verify(wrappedInternalSerializer).serialize(serializationCaptor.capture());
    assertThat((String) serializationCaptor.getValue(), is(VALUE));

    ArgumentCaptor<byte[]> deserializationCaptor = forClass(byte[].class);
    verify(wrappedInternalSerializer).deserialize(deserializationCaptor.capture());
    byte[] bytes = deserializationCaptor.getValue();
    // Decoding the captured bytes again yields VALUE, so they are the bytes that the protocol
    // itself produced.
    assertThat((String) wrappedInternalSerializer.deserialize(bytes), is(VALUE));
  }

  @Test
  public void xaTransactionTimeoutAppliesToTheBranchStartedAfterIt() throws Exception {
    // The cast exposes the XA methods (setTransactionTimeout, start, end, prepare) on the session
    // the manager returns.
    ClusterQueueSession session = (ClusterQueueSession) clusterQueueManager.getQueueSession();
    Xid xid = new SerializableXID(1, "gtrid".getBytes(), "bqual".getBytes());
    // The timeout is set before start, so the one-second limit applies to the branch that start
    // opens.
    session.setTransactionTimeout(1);
    session.start(xid, TMNOFLAGS);
    // Sleeping 1500 ms leaves a 500 ms margin past the one-second timeout before end and prepare
    // are called.
    Thread.sleep(1500);
    session.end(xid, TMSUCCESS);
    // The branch was started with a one second timeout, so it has timed out by prepare.
    XAException timedOut = assertThrows(XAException.class, () -> session.prepare(xid));
    assertThat(timedOut.errorCode, is(XA_RBTIMEOUT));
  }

}
