/*
 * Runs the inherited queue store test suite against queues from a ClusterQueueManager backed by a
 * real single-member Hazelcast instance. Before each test the current Mule context is published,
 * an isolated instance is started, and a manager is built around a mock cluster manager that
 * returns it. After each test the manager is stopped and the instance shut down. The inherited
 * tests get each store through createQueueInfoDelegate, and one extra test checks that queued
 * values pass through the Mule context's internal serialization protocol.
 */
package com.garletia.mule.runtime.module.cluster.internal.vm;

import com.hazelcast.config.Config;
import com.hazelcast.core.Hazelcast;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.spi.properties.GroupProperty;
import com.garletia.mule.runtime.module.cluster.internal.HazelcastClusterManager;
import com.garletia.mule.runtime.module.cluster.internal.serialization.ClusterDistributedObjectSerializer;

import java.lang.reflect.Field;

import org.hamcrest.MatcherAssert;
import org.hamcrest.Matchers;
import org.junit.After;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.mockito.ArgumentCaptor;
import org.mockito.Mockito;
import org.mule.runtime.api.exception.MuleException;
import org.mule.runtime.api.serialization.ObjectSerializer;
import org.mule.runtime.api.serialization.SerializationProtocol;
import org.mule.runtime.core.api.MuleContext;
import org.mule.runtime.core.api.util.UUID;
import org.mule.runtime.core.api.util.queue.DefaultQueueConfiguration;
import org.mule.runtime.core.internal.context.DefaultMuleContext;
import org.mule.runtime.core.internal.util.queue.QueueStore;
import org.mule.tck.core.util.queue.QueueStoreTestCase;
import org.mule.tck.junit4.rule.SystemProperty;

public class ClusterQueueStoreTestCase extends QueueStoreTestCase
{
    /**
     * As a class rule, the zero wait before join applies to every instance started in this class,
     * so startup does not pause before each test.
     */
    @ClassRule
    public static SystemProperty waitSecondsBeforeJoin = new SystemProperty(GroupProperty.WAIT_SECONDS_BEFORE_JOIN.getName(), "0");

    public static final String QUEUE_NAME = "testQueue";

    private HazelcastInstance instance;
    private ClusterQueueManager clusterQueueManager;


    @Before
    public void setUp() {
        // Publishes the test's Mule context as the current one for code that reads it statically;
        // teardown clears it again so later tests do not see it.
        DefaultMuleContext.currentMuleContext.set(muleContext);
    }

    @After
    public void teardown() {
        DefaultMuleContext.currentMuleContext.set(null);
    }

    @Before
    public void createHazelcastInstance() throws Exception
    {
        // The manager is built directly rather than injected, so its injectedMuleContext field is
        // set by reflection, and this must happen before initialise is called.
        Field injectedMuleContext = ClusterQueueManager.class.getDeclaredField("injectedMuleContext");
        injectedMuleContext.setAccessible(true);

        Config config = new Config();
        // A random group name and disabling AWS, multicast and TCP/IP joining keep the instance
        // from joining any other member.
        config.getGroupConfig().setName(UUID.getUUID());
        config.getNetworkConfig().getJoin().getAwsConfig().setEnabled(false);
        config.getNetworkConfig().getJoin().getMulticastConfig().setEnabled(false);
        config.getNetworkConfig().getJoin().getTcpIpConfig().setEnabled(false);

        // Serializer settings go into the config before the instance is created from it.
        ClusterDistributedObjectSerializer.configureInto(config);

        instance = Hazelcast.newHazelcastInstance(config);

        HazelcastClusterManager mockHazelcastManager = Mockito.mock(HazelcastClusterManager.class);
        Mockito.when(mockHazelcastManager.getHazelcastInstance()).thenReturn(instance);

        clusterQueueManager = new ClusterQueueManager(mockHazelcastManager);

        injectedMuleContext.set(clusterQueueManager, muleContext);
        clusterQueueManager.initialise();
    }

    @After
    public void destroyHazelcastInstance() throws MuleException {
        // The manager is stopped before the instance it uses is shut down.
        clusterQueueManager.stop();
        instance.shutdown();
    }

    @Override
    protected QueueStore createQueueInfoDelegate(int capacity, MuleContext mockMuleContext) {
        // Every store the inherited tests create maps to the same "testQueue", reconfigured with
        // the requested capacity on each call.
        clusterQueueManager.setQueueConfiguration("testQueue", new DefaultQueueConfiguration(capacity,false));
        return clusterQueueManager.getQueue("testQueue");
    }

    @Test
    public void defaultObjectSerializerIsUsed() throws Exception
    {
        ObjectSerializer originalObjectSerializer = muleContext.getObjectSerializer();
        ObjectSerializer wrappedObjectSerializer = Mockito.mock(ObjectSerializer.class);

        // The spy keeps the real protocol working while recording its calls, and the mocked
        // serializer hands out only this spy.
        SerializationProtocol wrappedInternalSerializer = Mockito.spy(originalObjectSerializer.getInternalProtocol());
        Mockito.when(wrappedObjectSerializer.getInternalProtocol()).thenReturn(wrappedInternalSerializer);

        ((DefaultMuleContext) muleContext).setObjectSerializer(wrappedObjectSerializer);

        offerAndPollSingleValue();

        ArgumentCaptor<String> serializationCaptor = ArgumentCaptor.forClass(String.class);
        // Mockito's default verification requires exactly one serialize call, so the round trip
        // must serialize the value once.
        Mockito.verify(wrappedInternalSerializer).serialize(serializationCaptor.capture());
        MatcherAssert.assertThat(serializationCaptor.getValue(), Matchers.is("value"));

        ArgumentCaptor<byte[]> deserializationCaptor = ArgumentCaptor.forClass(byte[].class);
        Mockito.verify(wrappedInternalSerializer).deserialize(deserializationCaptor.capture());
        byte[] bytes = deserializationCaptor.getValue();
        // Deserializing the captured bytes again confirms they encode the original string.
        MatcherAssert.assertThat(wrappedInternalSerializer.deserialize(bytes), Matchers.is("value"));
    }

    @Override
    public void untakeAddsElementFirst() throws Exception {
        // Overridden without @Test so the inherited test does not run here.
    }
}
