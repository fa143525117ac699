/*
 * Owns the scheduled thread pool used by the distributed fixed time frame algorithms of one Mule
 * context. It is registered once in the Mule registry under REGISTRY_KEY, and the client mode
 * algorithm fetches it there for its periodic quota resets and its asynchronous quota requests.
 * dispose() shuts the pool down.
 */
package com.garletia.mule.throttling.builder.cluster;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.mule.api.MuleContext;
import org.mule.api.lifecycle.Disposable;
import org.mule.util.concurrent.NamedThreadFactory;
import org.mule.util.concurrent.ThreadNameHelper;

/**
 * Holds the scheduler that runs the tasks resetting the available quota of the distributed fixed time frame
 * throttling algorithms.
 */
public class DistributedFixedTimeFrameThrottlingAlgorithmManager implements Disposable
{
    public static final String REGISTRY_KEY = "_muleDistributedFixedTimeFrameThrottlingAlgorithmManager";
    private final MuleContext muleContext;
    private final ScheduledExecutorService schedulingService;

    public DistributedFixedTimeFrameThrottlingAlgorithmManager(MuleContext muleContext)
    {
        this.muleContext = muleContext;
        schedulingService = Executors.newScheduledThreadPool(getMaxActiveThreads(), new NamedThreadFactory(ThreadNameHelper.getPrefix(muleContext) + ".distributedThrottlingFixedTimeFrame"));
    }

    public ScheduledExecutorService getSchedulingService()
    {
        return schedulingService;
    }

    private int getMaxActiveThreads()
    {
        // The pool size comes from the mule.throttling.distributedFixedAlgorithmMaxThreads system
        // property, or 16 when it is unset. A non-numeric value makes Integer.valueOf throw
        // NumberFormatException, so the constructor fails.
        return Integer.valueOf(System.getProperty("mule.throttling.distributedFixedAlgorithmMaxThreads", "16"));
    }

    @Override
    public void dispose()
    {
        this.schedulingService.shutdown();
        try
        {
            // Waits up to the Mule shutdown timeout, in milliseconds, for running tasks to finish,
            // then cancels whatever is left with shutdownNow.
            if (!this.schedulingService.awaitTermination(this.muleContext.getConfiguration().getShutdownTimeout(), TimeUnit.MILLISECONDS))
            {
                schedulingService.shutdownNow();
            }
        } catch (InterruptedException e)
        {
            e.printStackTrace();
        }
    }
}
