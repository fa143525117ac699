/*
 * Supplies the thread pools the graph engine runs on: one for watchdogs (one task per graph run),
 * one for node runnables, and a cached pool for other runnables. A limit of zero or less gives an
 * unbounded cached pool; a positive limit gives a fixed pool. initWatchDog must come before
 * executeWatchDog, which rejects new runs once the watchdog queue exceeds maxGraphsQueueSize.
 * runningNodes is raised by executeNode and lowered by callers through releaseNodeThreads, and
 * getFreeThreadsCount reports its distance from maxNodes.
 */
package com.garletia.mule.datamapper.clover.impl;

import com.garletia.mule.module.datamapper.api.FutureCallback;

import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;

import org.aldetec.graph.Result;
import org.aldetec.graph.runtime.IThreadManager;
import org.aldetec.graph.runtime.WatchDog;

/**
 * Thread pools for TordaRel: one watchdog thread per graph run, separate node threads, and a pool
 * for miscellaneous runnables.
 */
public class DataMapperThreadManager implements IThreadManager {

    private static final int DEFAULT_MAX_GRAPHS_QUEUE_SIZE = 100;
    private int maxGraphsQueueSize = DEFAULT_MAX_GRAPHS_QUEUE_SIZE;
    private ThreadPoolExecutor watchdogExecutor;
    private ThreadPoolExecutor nodeExecutor;
    private ThreadPoolExecutor threadExecutor;
    private int maxNodes = 0;
    private int maxGraphs = 0;
    private int runningNodes = 0;

    public DataMapperThreadManager() {
        this(0, 0);
    }

    public DataMapperThreadManager(int maxGraphs, int maxNodes) {
        this.maxGraphs = maxGraphs;
        this.maxNodes = maxNodes;
        if (maxGraphs <= 0) {
            // A cached pool hands each task straight to a thread, so its queue size stays 0 and
            // the queue limit in executeWatchDog never triggers; with a fixed pool, runs beyond
            // maxGraphs wait in an unbounded queue that the limit caps.
            watchdogExecutor = (ThreadPoolExecutor) Executors.newCachedThreadPool(new WatchdogThreadFactory());
        } else {
            watchdogExecutor = (ThreadPoolExecutor) Executors.newFixedThreadPool(maxGraphs, new WatchdogThreadFactory());
        }
        if (maxNodes <= 0) {
            nodeExecutor = (ThreadPoolExecutor) Executors.newCachedThreadPool(new NodeThreadFactory());
        } else {
            nodeExecutor = (ThreadPoolExecutor) Executors.newFixedThreadPool(maxNodes, new NodeThreadFactory());
        }
        threadExecutor = (ThreadPoolExecutor) Executors.newCachedThreadPool();
    }

    public synchronized void setMaxGraphsQueueSize(int maxGraphsQueueSize) {
        this.maxGraphsQueueSize = maxGraphsQueueSize;
    }

    /**
     * Only the maximum pool size changes; the core size set in the constructor stays, so the pool
     * keeps the kind it was built as.
     */
    public synchronized void setMaxGraphs(int maxGraphs) {
        this.maxGraphs = maxGraphs;
        if (maxGraphs <= 0) {
            watchdogExecutor.setMaximumPoolSize(Integer.MAX_VALUE);
        } else {
            watchdogExecutor.setMaximumPoolSize(maxGraphs);
        }
    }

    public synchronized void setMaxNodes(int maxNodes) {
        this.maxNodes = maxNodes;
        if (maxNodes <= 0) {
            nodeExecutor.setMaximumPoolSize(Integer.MAX_VALUE);
        } else {
            nodeExecutor.setMaximumPoolSize(maxNodes);
        }
    }

    public synchronized void initWatchDog(WatchDog watchDog) {
        watchDog.setThreadManager(this);
        watchDog.init();
    }

    public synchronized Future<Result> executeWatchDog(WatchDog watchDog) {
        // With the default limit of 100, submission fails once 101 runs are waiting.
        if (watchdogExecutor.getQueue().size() > maxGraphsQueueSize) {
            throw new RuntimeException("Out of resources to run a graph.");
        }
        return watchdogExecutor.submit(watchDog);
    }

    public synchronized void executeWatchDog(WatchDog watchDog, FutureCallback<Result> callback) {
        if (watchdogExecutor.getQueue().size() > maxGraphsQueueSize) {
            throw new RuntimeException("Out of resources to run a graph.");
        }
        // Wraps the watchdog so the callback learns of completion, failure or cancellation.
        watchdogExecutor.submit(new NotifyingFutureTask(watchDog, callback));
    }

    public synchronized void executeNode(Runnable node) {
        nodeExecutor.execute(node);
        // The count grows by one per node and falls only through releaseNodeThreads.
        runningNodes++;
    }

    public void execute(Runnable runnable) {
        threadExecutor.execute(runnable);
    }

    public synchronized int getFreeThreadsCount() {
        if (maxNodes > 0) {
            // For example, maxNodes 4 with 3 running nodes gives 1.
            return maxNodes - runningNodes;
        } else {
            return Integer.MAX_VALUE;
        }
    }

    public synchronized void releaseNodeThreads(int nodeThreadsToRelease) {
        runningNodes -= nodeThreadsToRelease;
    }

    /**
     * Queued and running tasks still finish, but no new ones are accepted; threadExecutor is left
     * running.
     */
    public void free() {
        watchdogExecutor.shutdown();
        nodeExecutor.shutdown();
    }

    public void freeNow() {
        watchdogExecutor.shutdownNow();
        nodeExecutor.shutdownNow();
    }

    private static class WatchdogThreadFactory implements ThreadFactory {
        @Override
        public Thread newThread(Runnable r) {
            // All watchdog threads share one name and inherit daemon status from the thread that
            // creates them.
            return new Thread(r, "DataMapperGraphWatchDog");
        }
    }

    private static class NodeThreadFactory implements ThreadFactory {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "Node");
            // As daemons, node threads do not keep the JVM alive.
            thread.setDaemon(true);
            thread.setPriority(Thread.MIN_PRIORITY);
            return thread;
        }
    }
}
