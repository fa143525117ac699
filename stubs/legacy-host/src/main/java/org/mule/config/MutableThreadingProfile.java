// Stand-in for the older-generation host's org.mule.config.MutableThreadingProfile: called members only.
package org.mule.config;

import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import org.mule.api.MuleContext;
import org.mule.api.config.ThreadingProfile;
import org.mule.api.context.MuleContextAware;
import org.mule.config.pool.ThreadPoolFactory;
import org.mule.util.concurrent.NamedThreadFactory;

/** Threading settings that make pools through their pool factory (the preferred registered one unless set). */
public class MutableThreadingProfile implements ThreadingProfile, MuleContextAware {
    private int maxThreadsActive = 16;
    private int maxThreadsIdle = 1;
    private long threadTTL = 60000;
    private long threadWaitTimeout = 30000;
    private int poolExhaustedAction = WHEN_EXHAUSTED_RUN;
    private int maxBufferSize = 0;
    private ThreadFactory threadFactory;
    private ThreadPoolFactory poolFactory = ThreadPoolFactory.newInstance();
    public MutableThreadingProfile() { }
    public MutableThreadingProfile(ThreadingProfile tp) {
        maxThreadsActive = tp.getMaxThreadsActive(); maxThreadsIdle = tp.getMaxThreadsIdle(); threadTTL = tp.getThreadTTL();
        threadWaitTimeout = tp.getThreadWaitTimeout(); poolExhaustedAction = tp.getPoolExhaustedAction();
        maxBufferSize = tp.getMaxBufferSize(); threadFactory = tp.getThreadFactory(); poolFactory = tp.getPoolFactory();
    }
    public int getMaxThreadsActive() { return maxThreadsActive; }
    public void setMaxThreadsActive(int v) { maxThreadsActive = v; }
    public int getMaxThreadsIdle() { return maxThreadsIdle; }
    public void setMaxThreadsIdle(int v) { maxThreadsIdle = v; }
    public long getThreadTTL() { return threadTTL; }
    public void setThreadTTL(long v) { threadTTL = v; }
    public long getThreadWaitTimeout() { return threadWaitTimeout; }
    public void setThreadWaitTimeout(long v) { threadWaitTimeout = v; }
    public int getPoolExhaustedAction() { return poolExhaustedAction; }
    public void setPoolExhaustedAction(int v) { poolExhaustedAction = v; }
    public int getMaxBufferSize() { return maxBufferSize; }
    public void setMaxBufferSize(int v) { maxBufferSize = v; }
    public ThreadFactory getThreadFactory() { return threadFactory; }
    public void setThreadFactory(ThreadFactory threadFactory) { this.threadFactory = threadFactory; }
    public ThreadPoolFactory getPoolFactory() { return poolFactory; }
    public void setPoolFactory(ThreadPoolFactory poolFactory) { this.poolFactory = poolFactory; }
    public void setMuleContext(MuleContext context) {
        if (poolFactory instanceof MuleContextAware) ((MuleContextAware) poolFactory).setMuleContext(context);
    }
    public ThreadPoolExecutor createPool(String name) { return poolFactory.createPool(name, this); }
    public ScheduledThreadPoolExecutor createScheduledPool(String name) {
        return new ScheduledThreadPoolExecutor(Math.max(1, maxThreadsActive), threadFactory != null ? threadFactory : new NamedThreadFactory(name));
    }
}
