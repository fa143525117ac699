/*
 * Thread pool executor sized from a Mule threading profile that counts running tasks and times
 * each one on its MonitoredThread. beforeExecute increments the shared active-task counter, starts
 * the thread's stats and calls a subclass hook; afterExecute decrements the counter, stamps the
 * end time, logs at debug level, calls the other hook and then clears the stats. It works only
 * with threads made by MonitoredThreadFactory, which MonitoredThreadPoolFactory installs after
 * construction. setThreadingProfile resizes the pool and swaps its rejection policy while it runs.
 */
package com.garletia.mule.config.pool;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.mule.api.config.ThreadingProfile;
import org.mule.config.MutableThreadingProfile;
import org.mule.util.concurrent.WaitPolicy;

public class MonitoredThreadPoolExecutor extends ThreadPoolExecutor {

    protected final Log logger = LogFactory.getLog(getClass());
    /**
     * Atomic because every worker thread updates it concurrently between its own before and after
     * hooks.
     */
    private final AtomicInteger activeTasksCount = new AtomicInteger();
    private ThreadingProfile threadingProfile;

    public MonitoredThreadPoolExecutor(ThreadingProfile tp, BlockingQueue queue) {
        // Core size is the smaller of the idle and active limits, so it never exceeds the maximum;
        // e.g. idle 10, active 4 gives core 4 and maximum 4.
        super(Math.min(tp.getMaxThreadsIdle(), tp.getMaxThreadsActive()),
                tp.getMaxThreadsActive(),
                tp.getThreadTTL(),
                TimeUnit.MILLISECONDS,
                queue);
        this.threadingProfile = new MutableThreadingProfile(tp);
    }

    @Override
    protected void beforeExecute(Thread t, Runnable r) {
        super.beforeExecute(t, r);

        activeTasksCount.incrementAndGet();

        if (logger.isDebugEnabled()) {
            logger.debug(String.format("Starting %s in %s. Active tasks: %d (%d threads in a pool)", r, t, activeTasksCount.intValue(), getPoolSize()));
        }

        // Any other thread type stops the task before it runs, since the stats below live only on
        // MonitoredThread.
        if (! (t instanceof MonitoredThread)) {
            throw new IllegalStateException("Pool has been misconfigured, unexpected thread type: " + t.getClass().getName());
        }

        final MonitoredThread mt = (MonitoredThread) t;
        mt.stats.init();

        doBeforeExecute(mt, r);
    }

    /**
     * Override to add custom logging, if necessary
     */
    protected void doBeforeExecute(MonitoredThread mt, Runnable r) {
    }

    @Override
    protected void afterExecute(Runnable r, Throwable t) {
        super.afterExecute(r, t);

        activeTasksCount.decrementAndGet();

        final Thread thread = Thread.currentThread();
        // The cast relies on beforeExecute having accepted this same worker thread as a
        // MonitoredThread.
        final MonitoredThread mt = (MonitoredThread) thread;
        final MonitoredThread.Stats s = mt.stats.process();

        if (logger.isDebugEnabled()) {
            logger.debug(s);
        }

        if (logger.isDebugEnabled()) {
            logger.debug(String.format("Finished %s. in %s. Active tasks: %d (%d threads in a pool)", r, thread, activeTasksCount.intValue(), getPoolSize()));
        }

        doAfterExecute(mt, r);

        // Clearing only after the hook lets doAfterExecute still read both timestamps.
        s.clear();
    }

    /**
     * Override to add custom logging, if necessary
     */
    protected void doAfterExecute(MonitoredThread mt, Runnable r) {
    }

    @Override
    protected void terminated() {
        super.terminated();
    }

    public ThreadingProfile getThreadingProfile() {
        return threadingProfile;
    }

    /**
     * Synchronized so concurrent profile changes cannot interleave their resize and policy steps.
     */
    public synchronized void setThreadingProfile(ThreadingProfile tp) {

        threadingProfile = new MutableThreadingProfile(tp);

        // Same rule as the constructor, e.g. idle 8 and active 20 give core 8.
        int corePoolSize = Math.min(threadingProfile.getMaxThreadsIdle(),
                                    threadingProfile.getMaxThreadsActive());
        // Growing past the old maximum sets the maximum first; otherwise core size is set first,
        // so the core never exceeds the maximum in between.
        if (corePoolSize > this.getMaximumPoolSize()) {
            this.setMaximumPoolSize(threadingProfile.getMaxThreadsActive());
            this.setCorePoolSize(corePoolSize);
        } else {
            this.setCorePoolSize(corePoolSize);
            this.setMaximumPoolSize(threadingProfile.getMaxThreadsActive());
        }
        this.setKeepAliveTime(threadingProfile.getThreadTTL(), TimeUnit.MILLISECONDS);

        // Maps each exhaustion constant to the matching standard policy; the wait setting and any
        // unknown value get a WaitPolicy bounded by the profile's wait timeout in milliseconds.
        switch (threadingProfile.getPoolExhaustedAction()) {
            case ThreadingProfile.WHEN_EXHAUSTED_DISCARD:
                this.setRejectedExecutionHandler(new DiscardPolicy());
                break;
            case ThreadingProfile.WHEN_EXHAUSTED_DISCARD_OLDEST:
                this.setRejectedExecutionHandler(new DiscardOldestPolicy());
                break;
            case ThreadingProfile.WHEN_EXHAUSTED_ABORT:
                this.setRejectedExecutionHandler(new AbortPolicy());
                break;
            case ThreadingProfile.WHEN_EXHAUSTED_RUN:
                this.setRejectedExecutionHandler(new CallerRunsPolicy());
                break;
            case ThreadingProfile.WHEN_EXHAUSTED_WAIT:
            default:
                this.setRejectedExecutionHandler(
                        new WaitPolicy(threadingProfile.getThreadWaitTimeout(),
                                       TimeUnit.MILLISECONDS));
                break;
        }
    }

    public int getActiveTasksCount() {
        return activeTasksCount.get();
    }

    /**
     * Requires the installed thread factory to be a MonitoredThreadFactory, otherwise the cast
     * throws ClassCastException.
     */
    public String getName(){
        return ((MonitoredThreadFactory) getThreadFactory()).getName();
    }

    /**
     * Counts only queued tasks that are waiting, not those already running.
     */
    public int getCurrentQueueSize() {
        return this.getQueue().size();
    }
}
