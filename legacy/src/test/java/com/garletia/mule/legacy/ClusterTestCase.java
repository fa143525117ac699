package com.garletia.mule.legacy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.garletia.mule.cluster.boot.ClusterCoreExtension;
import com.garletia.mule.cluster.hazelcast.HazelcastManager;
import com.garletia.mule.cluster.hazelcast.HazelcastObjectStore;
import com.garletia.mule.cluster.hazelcast.config.HazelcastPropertiesConfig;
import com.garletia.mule.cluster.hazelcast.serialization.ClusterDistributedObjectSerializer;
import com.garletia.mule.cluster.hazelcast.vm.ClusterQueueManager;
import com.garletia.mule.cluster.hazelcast.vm.ClusterQueueSession;
import com.garletia.mule.throttling.v2.Sentinel;
import com.garletia.mule.throttling.v2.builder.HazelcastSentinelBuilder;
import com.garletia.mule.throttling.v2.identity.SentinelIdentity;
import com.garletia.mule.throttling.v2.time.period.MillisPeriod;
import com.hazelcast.config.Config;
import com.hazelcast.core.Hazelcast;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.core.ILock;
import com.hazelcast.transaction.impl.xa.SerializableXID;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Properties;

import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.mule.DefaultMuleContext;
import org.mule.api.lifecycle.InitialisationException;
import org.mule.util.queue.Queue;

/**
 * Cluster v3: two Hazelcast 3 members on 127.0.0.1 (TCP-IP join, multicast off), one started by
 * HazelcastManager just behind the core extension's license check, the other from the same
 * property configuration; the maps are kept in a JDBC store (H2 in MySQL mode).
 */
public class ClusterTestCase
{
    // One cluster per run: members of another build on this machine must not join it.
    static final String CLUSTER_ID = "legacytest-" + java.util.UUID.randomUUID();
    static final String JDBC_URL = "jdbc:h2:mem:clusterstore;MODE=MySQL;DB_CLOSE_DELAY=-1";
    private static final String[][] PROPERTIES = {
        {"mule.clusterId", CLUSTER_ID},
        {"mule.clusterNodeId", "1"},
        {"mule.cluster.nodes", "127.0.0.1"},
        {"mule.cluster.multicastenabled", "false"},
        {"mule.cluster.networkinterfaces", "127.0.0.1"},
        {"mule.cluster.jdbcstoreurl", JDBC_URL},
        {"mule.cluster.jdbcstoredriver", "org.h2.Driver"},
        {"mule.cluster.jdbcstorequerystrategy", "mysql"},
        {"hazelcast.max.no.heartbeat.seconds", "5"}};

    private static HazelcastManager manager;
    private static HazelcastInstance second;
    private static final DefaultMuleContext firstApp = TestHost.context("clustered-app");
    private static final DefaultMuleContext secondApp = TestHost.context("clustered-app");
    private static boolean refused;

    @BeforeClass
    public static void startMembers() throws Exception
    {
        setClusterProperties();
        // The extension refuses to run the member without a license including clustering (and
        // clears the cluster settings when it disposes the member).
        refused = isRefused(new ClusterCoreExtension());

        setClusterProperties();
        manager = HazelcastManager.create();
        manager.initialise();
        firstApp.getRegistry().registerObject(HazelcastManager.HAZELCAST_MANAGER_ID, manager);

        Properties secondNode = new Properties();
        for (String[] property : PROPERTIES)
        {
            secondNode.setProperty(property[0], property[1]);
        }
        secondNode.setProperty("mule.clusterNodeId", "2");
        Config config = new HazelcastPropertiesConfig(secondNode).createConfig(new Config());
        ClusterDistributedObjectSerializer.configureInto(config);
        second = Hazelcast.newHazelcastInstance(config);
        long deadline = System.currentTimeMillis() + 30000;
        while (second.getCluster().getMembers().size() < 2 && System.currentTimeMillis() < deadline)
        {
            Thread.sleep(200);
        }
    }

    private static void setClusterProperties()
    {
        for (String[] property : PROPERTIES)
        {
            System.setProperty(property[0], property[1]);
        }
    }

    private static boolean isRefused(ClusterCoreExtension extension)
    {
        try
        {
            extension.initialise();
            extension.dispose();
            return false;
        }
        catch (InitialisationException e)
        {
            return extension.getHazelcastManager() == null;
        }
    }

    @AfterClass
    public static void stopMembers()
    {
        if (second != null)
        {
            second.getLifecycleService().shutdown();
        }
        if (manager != null)
        {
            manager.dispose();
        }
        for (String[] property : PROPERTIES)
        {
            System.clearProperty(property[0]);
        }
    }

    @Test
    public void coreExtensionRefusesWithoutClusteringLicense()
    {
        assertTrue(refused);
    }

    @Test
    public void membersJoinedOverTcpIp()
    {
        assertEquals(2, manager.getHazelcastInstance().getCluster().getMembers().size());
        assertEquals(CLUSTER_ID, manager.getClusterId());
    }

    @Test
    public void objectStoreEntriesAreSeenByTheOtherMemberAndKeptInTheDatabase() throws Exception
    {
        HazelcastObjectStore<String> onFirst = new HazelcastObjectStore<>(manager.getHazelcastInstance());
        onFirst.setMuleContext(firstApp);
        HazelcastObjectStore<String> onSecond = new HazelcastObjectStore<>(second);
        onSecond.setMuleContext(secondApp);

        onFirst.store("order-1", "shipped");
        assertTrue(onSecond.contains("order-1"));
        assertEquals("shipped", onSecond.retrieve("order-1"));
        onSecond.store("order-2", "paid", "payments");
        assertEquals("paid", onFirst.retrieve("order-2", "payments"));

        try (Connection connection = DriverManager.getConnection(JDBC_URL);
             PreparedStatement query = connection.prepareStatement("SELECT COUNT(*) FROM clustered_appdefault WHERE value_key = ?"))
        {
            query.setString(1, "order-1");
            try (ResultSet result = query.executeQuery())
            {
                result.next();
                assertEquals(1, result.getInt(1));
            }
        }
        onFirst.remove("order-1");
        assertFalse(onSecond.contains("order-1"));
    }

    @Test
    public void vmQueueItemsPutOnOneMemberAreTakenOnTheOther() throws Exception
    {
        HazelcastManager secondManager = mock(HazelcastManager.class);
        when(secondManager.getHazelcastInstance()).thenReturn(second);
        when(secondManager.getClusterId()).thenReturn(CLUSTER_ID);

        Queue out = new ClusterQueueManager(manager, firstApp).getQueueSession().getQueue("orders");
        Queue in = new ClusterQueueManager(secondManager, secondApp).getQueueSession().getQueue("orders");
        out.put("order-3");
        assertEquals("order-3", in.poll(5000));
        assertNull(in.poll(100));
    }

    @Test
    public void xaTransactionTimeoutAppliesToTheBranchStartedAfterIt() throws Exception
    {
        ClusterQueueSession session = (ClusterQueueSession) new ClusterQueueManager(manager, firstApp).getQueueSession();
        Xid xid = new SerializableXID(1, "gtrid".getBytes(), "bqual".getBytes());
        session.setTransactionTimeout(1);
        session.start(xid, XAResource.TMNOFLAGS);
        Thread.sleep(1500);
        session.end(xid, XAResource.TMSUCCESS);
        // The branch was started with a one second timeout, so it has timed out by prepare.
        XAException timedOut = assertThrows(XAException.class, () -> session.prepare(xid));
        assertEquals(XAException.XA_RBTIMEOUT, timedOut.errorCode);
    }

    @Test
    public void coreExtensionGivesEachApplicationTheClusterStoresAndQueues() throws Exception
    {
        // From just behind the license check: the extension holds the started member.
        ClusterCoreExtension extension = new ClusterCoreExtension();
        java.lang.reflect.Field member = ClusterCoreExtension.class.getDeclaredField("hazelcastManager");
        member.setAccessible(true);
        member.set(extension, manager);
        DefaultMuleContext app = TestHost.context("clustered-app");
        extension.onMuleContextCreated("clustered-app", app);

        assertEquals(manager, app.getRegistry().get(HazelcastManager.HAZELCAST_MANAGER_ID));
        ((org.mule.api.store.ObjectStore<String>) app.getRegistry().get("_defaultPersistentObjectStore")).store("order-4", "packed");
        HazelcastObjectStore<String> onSecond = new HazelcastObjectStore<>(second);
        onSecond.setMuleContext(secondApp);
        assertEquals("packed", onSecond.retrieve("order-4"));

        HazelcastManager secondManager = mock(HazelcastManager.class);
        when(secondManager.getHazelcastInstance()).thenReturn(second);
        when(secondManager.getClusterId()).thenReturn(CLUSTER_ID);
        ClusterQueueManager queues = (ClusterQueueManager) app.getRegistry().get("_muleQueueManager");
        queues.getQueueSession().getQueue("invoices").put("invoice-1");
        assertEquals("invoice-1", new ClusterQueueManager(secondManager, secondApp).getQueueSession().getQueue("invoices").poll(5000));
        extension.onUndeploymentSuccess("clustered-app");
    }

    @Test
    public void theManagedMemberIsElectedPrimaryAndTheOtherMemberSeesTheRoleTaken() throws Exception
    {
        waitUntil(manager::isPrimaryPollingInstance, true);
        ILock primaryLock = second.getLock(CLUSTER_ID + "-" + HazelcastManager.HAZELCAST_CONFIG_FILE_PROP);
        assertTrue(primaryLock.isLocked());
        assertFalse(primaryLock.tryLock());
    }

    @Test
    public void hazelcastSentinelsShareTheGlobalQuotaAcrossMembers() throws Exception
    {
        HazelcastManager secondManager = mock(HazelcastManager.class);
        when(secondManager.getHazelcastInstance()).thenReturn(second);
        when(secondManager.getClusterId()).thenReturn(CLUSTER_ID);

        Sentinel onFirst = new HazelcastSentinelBuilder(new SentinelIdentity("shared-limit", "node1"), manager)
            .distributionPercentage(0.5).requests(4, new MillisPeriod(60000)).build();
        Sentinel onSecond = new HazelcastSentinelBuilder(new SentinelIdentity("shared-limit", "node2"), secondManager)
            .distributionPercentage(0.5).requests(4, new MillisPeriod(60000)).build();
        int admitted = 0;
        for (int i = 0; i < 4; i++)
        {
            admitted += onFirst.throttle() ? 1 : 0;
            admitted += onSecond.throttle() ? 1 : 0;
        }
        assertEquals(4, admitted);
        onFirst.dispose();
        onSecond.dispose();
    }

    private static void waitUntil(java.util.function.BooleanSupplier condition, boolean expected) throws InterruptedException
    {
        long deadline = System.currentTimeMillis() + 20000;
        while (condition.getAsBoolean() != expected && System.currentTimeMillis() < deadline)
        {
            Thread.sleep(100);
        }
        assertEquals(expected, condition.getAsBoolean());
    }
}
