/*
 * Checks that the default threading profile of the test Mule context supplies a pool factory whose
 * class carries the Preferred annotation and is the monitored implementation.
 */
package com.garletia.mule.config;

import com.garletia.mule.config.pool.MonitoredThreadPoolFactory;

import org.junit.Assert;
import org.junit.Test;
import org.mule.api.config.ThreadingProfile;
import org.mule.config.Preferred;
import org.mule.config.pool.ThreadPoolFactory;
import org.mule.tck.junit4.AbstractMuleContextTestCase;

public class PreferredThreadPoolFactoryTestCase extends AbstractMuleContextTestCase
{

    @Test
    public void testPreferredThreadPoolFactoryUsed() throws Exception
    {
        ThreadingProfile tp = this.muleContext.getDefaultThreadingProfile();
        ThreadPoolFactory pf = tp.getPoolFactory();
        // Checking the annotation on the runtime class catches the case where a non-preferred
        // default factory was picked.
        Assert.assertTrue("Got a non preferred ThreadPoolFactory class", pf.getClass().isAnnotationPresent(Preferred.class));
        Assert.assertTrue("Got a wrong ThreadPoolFactory class", pf instanceof MonitoredThreadPoolFactory);
    }

}
