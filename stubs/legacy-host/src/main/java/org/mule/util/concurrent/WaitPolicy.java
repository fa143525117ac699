// Stand-in for the older-generation host's org.mule.util.concurrent.WaitPolicy: called members only.
package org.mule.util.concurrent;

import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/** Waits up to a time for room in the pool's queue, then rejects. */
public class WaitPolicy implements RejectedExecutionHandler {
    private final long time;
    private final TimeUnit timeUnit;
    public WaitPolicy(long time, TimeUnit timeUnit) { this.time = time; this.timeUnit = timeUnit; }
    public void rejectedExecution(Runnable r, ThreadPoolExecutor e) {
        try {
            if (e.isShutdown() || !e.getQueue().offer(r, time, timeUnit)) throw new RejectedExecutionException("Pool exhausted: " + r);
        } catch (InterruptedException ie) {
            Thread.currentThread().interrupt();
            throw new RejectedExecutionException(ie);
        }
    }
}
