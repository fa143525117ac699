package com.garletia.mule.legacy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.garletia.mule.config.pool.MonitoredThreadPoolExecutor;
import com.garletia.mule.config.pool.MonitoredThreadPoolFactory;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.mule.DefaultMuleContext;
import org.mule.config.MutableThreadingProfile;

/**
 * The preferred thread pool factory, registered and picked for the default threading profile: pools are
 * monitored executors, registered under their name.
 */
public class ThreadPoolTestCase
{
    @Test
    public void defaultProfilesPoolsAreMonitoredAndRegistered() throws Exception
    {
        DefaultMuleContext context = TestHost.context("pooled-app");
        MutableThreadingProfile profile = new MutableThreadingProfile(context.getDefaultThreadingProfile());
        profile.setMaxThreadsActive(2);

        ThreadPoolExecutor pool = profile.createPool("orders");
        try
        {
            assertTrue(pool instanceof MonitoredThreadPoolExecutor);
            assertSame(pool, context.getRegistry().get(MonitoredThreadPoolFactory.THREAD_POOL_NAME_PREFIX + "orders"));
            CountDownLatch ran = new CountDownLatch(1);
            pool.execute(ran::countDown);
            assertTrue(ran.await(5, TimeUnit.SECONDS));
            assertEquals(2, pool.getMaximumPoolSize());
        }
        finally
        {
            pool.shutdown();
        }
    }
}
