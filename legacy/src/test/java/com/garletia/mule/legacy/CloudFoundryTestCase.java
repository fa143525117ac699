package com.garletia.mule.legacy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.garletia.mule.cloudfoundry.CloudFoundrySupportProperties;
import com.garletia.mule.cloudfoundry.boot.CloudFoundryCoreExtension;
import com.garletia.mule.cloudfoundry.memcached.MemcachedPartitionedObjectStore;
import com.garletia.mule.cloudfoundry.redis.RedisPartitionedObjectStore;

import java.io.File;
import java.io.Serializable;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.mule.DefaultMuleContext;
import org.mule.api.store.ListableObjectStore;
import org.mule.util.store.ObjectStorePartition;

import redis.clients.jedis.Jedis;

/**
 * Cloud Foundry object stores: the core extension gives each application default object stores on
 * the Redis or Memcached instance bound in VCAP_SERVICES (set for the tests in legacy/pom.xml).
 * Real servers from Debian's packages (redis-server, memcached with SASL from sasl2-bin) run on
 * 127.0.0.1 for the test.
 */
public class CloudFoundryTestCase
{
    static final int REDIS_PORT = 16379;
    static final int MEMCACHED_PORT = 21211;

    @ClassRule
    public static TemporaryFolder folder = new TemporaryFolder();

    private static final List<Process> servers = new ArrayList<>();

    @BeforeClass
    public static void startServers() throws Exception
    {
        File dir = folder.newFolder("servers");
        servers.add(new ProcessBuilder("redis-server", "--bind", "127.0.0.1", "--port", String.valueOf(REDIS_PORT), "--requirepass", "secret",
                                       "--save", "", "--appendonly", "no", "--dir", dir.getAbsolutePath())
                        .redirectErrorStream(true).redirectOutput(new File(dir, "redis.log")).start());

        File sasldb = new File(dir, "sasldb2");
        Process passwd = new ProcessBuilder("saslpasswd2", "-p", "-a", "memcached", "-c", "-f", sasldb.getAbsolutePath(), "mule").start();
        passwd.getOutputStream().write("secret".getBytes(StandardCharsets.UTF_8));
        passwd.getOutputStream().close();
        assertEquals(0, passwd.waitFor());
        sasldb.setReadable(true, false);
        Files.write(new File(dir, "memcached.conf").toPath(), ("mech_list: plain\nsasldb_path: " + sasldb.getAbsolutePath() + "\n").getBytes(StandardCharsets.UTF_8));
        ProcessBuilder memcached = new ProcessBuilder("memcached", "-S", "-l", "127.0.0.1", "-p", String.valueOf(MEMCACHED_PORT), "-U", "0", "-u", "nobody")
            .redirectErrorStream(true).redirectOutput(new File(dir, "memcached.log"));
        memcached.environment().put("SASL_CONF_PATH", dir.getAbsolutePath());
        // Memcached drops to the user nobody, who must reach the password database.
        dir.setExecutable(true, false);
        dir.setReadable(true, false);
        folder.getRoot().setExecutable(true, false);
        servers.add(memcached.start());

        awaitPort(REDIS_PORT);
        awaitPort(MEMCACHED_PORT);
    }

    private static void awaitPort(int port) throws InterruptedException
    {
        long deadline = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < deadline)
        {
            try (Socket ignored = new Socket("127.0.0.1", port))
            {
                return;
            }
            catch (java.io.IOException e)
            {
                Thread.sleep(100);
            }
        }
        throw new AssertionError("No server on 127.0.0.1:" + port);
    }

    @AfterClass
    public static void stopServers()
    {
        for (Process server : servers)
        {
            server.destroy();
        }
    }

    @After
    public void clearInstanceName()
    {
        System.clearProperty(CloudFoundrySupportProperties.OBJECTSTORE_INSTANCE_NAME);
    }

    private static DefaultMuleContext deploy(String instanceName) throws Exception
    {
        if (instanceName != null)
        {
            System.setProperty(CloudFoundrySupportProperties.OBJECTSTORE_INSTANCE_NAME, instanceName);
        }
        CloudFoundryCoreExtension extension = new CloudFoundryCoreExtension();
        extension.initialise();
        DefaultMuleContext app = TestHost.context("cf-app");
        extension.onMuleContextCreated("cf-app", app);
        return app;
    }

    @SuppressWarnings("unchecked")
    private static void storeAndReadBack(DefaultMuleContext app, String key) throws Exception
    {
        ListableObjectStore<Serializable> user = (ListableObjectStore<Serializable>) app.getRegistry().get("_defaultUserObjectStore");
        ListableObjectStore<Serializable> persistent = (ListableObjectStore<Serializable>) app.getRegistry().get("_defaultPersistentObjectStore");
        user.open();
        persistent.open();
        try
        {
            user.store(key, "value of " + key);
            awaitContains(persistent, key, true);
            assertEquals("value of " + key, persistent.retrieve(key));
            assertEquals("value of " + key, user.remove(key));
            awaitContains(persistent, key, false);
        }
        finally
        {
            user.close();
            persistent.close();
        }
    }

    /**
     * Memcached writes are asynchronous and a new client authenticates first: the other client
     * sees a write shortly after (a read made before its connection is ready times out).
     */
    private static void awaitContains(ListableObjectStore<Serializable> store, String key, boolean expected) throws Exception
    {
        long deadline = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < deadline)
        {
            try
            {
                if (store.contains(key) == expected)
                {
                    return;
                }
            }
            catch (RuntimeException notConnectedYet)
            {
                // retried until the deadline
            }
            Thread.sleep(100);
        }
        assertEquals(expected, store.contains(key));
    }

    @Test
    public void redisInstanceServesTheApplicationsObjectStores() throws Exception
    {
        DefaultMuleContext app = deploy("sessions");
        assertTrue(app.getRegistry().get("_defaultInMemoryObjectStore") instanceof RedisPartitionedObjectStore);
        storeAndReadBack(app, "session-1");
    }

    @Test
    @SuppressWarnings("unchecked")
    public void clearingTheRedisStoreKeepsTheServersOtherDatabases() throws Exception
    {
        ListableObjectStore<Serializable> store = (ListableObjectStore<Serializable>) deploy("sessions").getRegistry().get("_defaultUserObjectStore");
        try (Jedis other = new Jedis("127.0.0.1", REDIS_PORT))
        {
            other.auth("secret");
            other.select(1);
            other.set("other-app", "kept");
            store.open();
            try
            {
                store.store("session-2", "value");
                store.clear();
                assertFalse(store.contains("session-2"));
            }
            finally
            {
                store.close();
            }
            assertEquals("kept", other.get("other-app"));
        }
    }

    @Test
    @SuppressWarnings("unchecked")
    public void clearingOneRedisPartitionKeepsTheOtherPartitions() throws Exception
    {
        RedisPartitionedObjectStore<Serializable> store = (RedisPartitionedObjectStore<Serializable>) deploy("sessions").getRegistry().get("_defaultUserObjectStore");
        ObjectStorePartition<Serializable> cleared = new ObjectStorePartition<>("cleared", store);
        ObjectStorePartition<Serializable> kept = new ObjectStorePartition<>("kept", store);
        cleared.open();
        try
        {
            cleared.store("session-3", "gone");
            kept.store("session-3", "kept");
            cleared.clear();
            assertFalse(cleared.contains("session-3"));
            assertEquals("kept", kept.retrieve("session-3"));
        }
        finally
        {
            store.close();
        }
    }

    @Test
    @SuppressWarnings("unchecked")
    public void closingOneRedisPartitionKeepsTheOthersOpen() throws Exception
    {
        RedisPartitionedObjectStore<Serializable> store = (RedisPartitionedObjectStore<Serializable>) deploy("sessions").getRegistry().get("_defaultUserObjectStore");
        ObjectStorePartition<Serializable> closed = new ObjectStorePartition<>("closed", store);
        ObjectStorePartition<Serializable> open = new ObjectStorePartition<>("open", store);
        closed.open();
        open.open();
        try
        {
            closed.close();
            open.store("session-4", "value");
            assertEquals("value", open.retrieve("session-4"));
        }
        finally
        {
            store.close();
        }
    }

    @Test
    @SuppressWarnings("unchecked")
    public void closingOneMemcachedPartitionKeepsTheOthersOpen() throws Exception
    {
        MemcachedPartitionedObjectStore<Serializable> store = (MemcachedPartitionedObjectStore<Serializable>) deploy("cache").getRegistry().get("_defaultUserObjectStore");
        ObjectStorePartition<Serializable> closed = new ObjectStorePartition<>("closed", store);
        ObjectStorePartition<Serializable> open = new ObjectStorePartition<>("open", store);
        closed.open();
        open.open();
        try
        {
            open.store("item-2", "value");
            closed.close();
            awaitContains(open, "item-2", true);
        }
        finally
        {
            store.close();
        }
    }

    @Test
    public void memcachedInstanceServesTheApplicationsObjectStores() throws Exception
    {
        DefaultMuleContext app = deploy("cache");
        assertTrue(app.getRegistry().get("_defaultTransientUserObjectStore") instanceof MemcachedPartitionedObjectStore);
        storeAndReadBack(app, "item-1");
    }

    @Test
    public void noStoresWhenSeveralInstancesAreBoundAndNoneIsNamed() throws Exception
    {
        assertNull(deploy(null).getRegistry().get("_defaultUserObjectStore"));
    }
}
