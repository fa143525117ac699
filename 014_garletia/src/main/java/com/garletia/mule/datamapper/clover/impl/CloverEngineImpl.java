/*
 * Runs transformation graphs through a single process-wide engine, either blocking for the result
 * or handing it to a callback. initEngine must run first: it points the engine at the classpath
 * config if present, initializes the underlying engine from the plugin directory, and stores the
 * instance that getInstance returns. Each run copies input arguments into the graph's dictionary,
 * prepares a WatchDog through the shared DataMapperThreadManager, assigns a run id and submits it.
 * graphCounter tracks submitted runs, so dispose can optionally wait for them before aborting the
 * rest and clearing the instance.
 */
package com.garletia.mule.datamapper.clover.impl;

import com.garletia.mule.datamapper.api.FutureCallback;
import com.garletia.mule.datamapper.api.TransformationEngine;
import com.garletia.mule.datamapper.api.TransformationResult;
import com.garletia.mule.datamapper.api.exception.DataMapperExecutionException;
import com.garletia.mule.datamapper.clover.CloverEngineConfig;
import com.garletia.mule.datamapper.util.Counter;

import java.net.URL;
import java.util.Map;
import java.util.concurrent.Future;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.aldetec.exception.ComponentNotReadyException;
import org.aldetec.graph.Result;
import org.aldetec.graph.TransformationGraph;
import org.aldetec.graph.dictionary.Dictionary;
import org.aldetec.graph.runtime.EngineInitializer;
import org.aldetec.graph.runtime.GraphRuntimeContext;
import org.aldetec.graph.runtime.WatchDog;

/**
 * Synchronous and asynchronous execution of ETL graphs.
 */
public class CloverEngineImpl implements TransformationEngine<TransformationGraph> {
    /**
     * Set only by initEngine and cleared by dispose through removeInstance; while it is null,
     * getInstance throws.
     */
    private static CloverEngineImpl instance;
    /**
     * Default config classpath resource.
     */
    private static final String CONFIG_RESOURCE_PATH = "/clover-config.properties";

    private static Log log = LogFactory.getLog(CloverEngineImpl.class);

    /**
     * Next run id, starting at 0; it is only read and advanced inside the synchronized nextRunId.
     */
    private long runs;
    private DataMapperThreadManager threadManager;
    private CloverEngineConfig config;

    /**
     * Counts runs handed to the thread manager and not yet released: execute decrements in its
     * finally block, and executeLater decrements through the callback proxy.
     */
    private Counter graphCounter = new Counter();

    private CloverEngineImpl(CloverEngineConfig config, DataMapperThreadManager threadManager) {
        this.threadManager = threadManager;
        setConfig(config);
    }

    public static TransformationEngine<TransformationGraph> getInstance() {
        if (!isEngineInitialized()) {
            throw new RuntimeException("Engine not initialized");
        }
        return instance;
    }

    public static boolean isEngineInitialized() {
        return instance != null;
    }

    /**
     * Returns true only on the call that creates the instance; later calls ignore their config and
     * return false, so a second config never replaces the first.
     */
    public static boolean initEngine(CloverEngineConfig config) {
        if (!isEngineInitialized()) {

            // Init Clover engine
            try {
                // Point the engine to the classpath config resource when it is present
                Class<?> c = CloverEngineImpl.class;
                // A leading slash makes getResource resolve from the classpath root rather than
                // this class's package.
                URL configUrl = c.getResource(CONFIG_RESOURCE_PATH);
                if (configUrl != null) {
                    System.setProperty("tordarel.properties", CONFIG_RESOURCE_PATH);
                }
                EngineInitializer.initEngine(config.getCloverPluginDirPath(), null, null);

            } catch (Exception e) {
                // This is an Error, so callers catching Exception will not see it; instance stays
                // null, so a later call tries again.
                throw new ExceptionInInitializerError(e);
            }

            instance = new CloverEngineImpl(config, new DataMapperThreadManager());
            return true;
        }
        return false;
    }

    protected static void removeInstance() {
        instance = null;
    }

    /**
     * Blocking run: the caller's thread waits on future.get until the graph ends.
     */
    public TransformationResult execute(TransformationGraph graph, GraphRuntimeContext context, Map<String, Object> inputArgument)
            throws DataMapperExecutionException {
        validateGraph(graph);
        Dictionary dictionary = graph.getDictionary();
        try {
            // feed dictionary
            for (Map.Entry<String, Object> inArgumentEntry : inputArgument.entrySet()) {
                dictionary.setValue(inArgumentEntry.getKey(), inArgumentEntry.getValue());
            }
        } catch (ComponentNotReadyException e) {
            log.error("Exception while generating dictionary", e);
            throw new DataMapperExecutionException(e);
        }

        // initialize watch dog and execute the graph
        WatchDog watchDog = new WatchDog(graph, context);
        getThreadManager().initWatchDog(watchDog);
        // Run ids come from this engine, so runs of different graphs share one sequence: two calls
        // get 0 and then 1.
        context.setRunId(nextRunId());
        Future<Result> future = null;
        try {
            // Throws a RuntimeException when too many graphs are queued; future then stays null
            // and the counter was never incremented, so the finally block skips the decrement and
            // the count stays balanced.
            future = getThreadManager().executeWatchDog(watchDog);
            this.graphCounter.increment();
            return new CloverResult(future.get(), dictionary);
        } catch (Exception e) {
            // Wraps failures from submission and from future.get, such as an ExecutionException or
            // an interruption while waiting.
            throw new DataMapperExecutionException("Data Mapper execution failed.", e);
        } finally {
            if (future != null) {// This checks that the increment count was
                                 // called
                try {
                    this.graphCounter.decrement();
                } catch (InterruptedException e) {
                    log.warn("Failed to decrement running graph count.", e);
                }
            }
        }
    }

    @Override
    public TransformationResult execute(TransformationGraph graph, Map<String, Object> inputArgument)
            throws DataMapperExecutionException {
        // Uses the runtime context the graph itself carries.
        return execute(graph, graph.getRuntimeContext(), inputArgument);
    }

    /**
     * Non-blocking run with the same setup as execute; it returns once the run is submitted, and
     * the outcome reaches callback through FutureCallbackProxy.
     */
    public void executeLater(TransformationGraph graph, GraphRuntimeContext context, Map<String, Object> inputArgument,
            FutureCallback<TransformationResult> callback) throws DataMapperExecutionException {
        validateGraph(graph);
        Dictionary dictionary = graph.getDictionary();
        try {
            // feed dictionary
            for (Map.Entry<String, Object> inArgumentEntry : inputArgument.entrySet()) {
                dictionary.setValue(inArgumentEntry.getKey(), inArgumentEntry.getValue());
            }
        } catch (ComponentNotReadyException e) {
            log.error("Exception while generating dictionary", e);
            throw new DataMapperExecutionException(e);
        }

        // initialize watch dog and execute the graph
        WatchDog watchDog = new WatchDog(graph, context);
        getThreadManager().initWatchDog(watchDog);
        context.setRunId(nextRunId());
        FutureCallbackProxy proxy = new FutureCallbackProxy(callback, graph);
        try {
            getThreadManager().executeWatchDog(watchDog, proxy);
            // The counter is raised only after submission succeeds; a rejected submission leaves
            // it untouched and surfaces as DataMapperExecutionException.
            this.graphCounter.increment();
        } catch (RuntimeException e) {
            throw new DataMapperExecutionException(e);
        }
    }

    @Override
    public void executeLater(TransformationGraph graph, Map<String, Object> inputArgument,
            FutureCallback<TransformationResult> callback) throws DataMapperExecutionException {
        executeLater(graph, graph.getRuntimeContext(), inputArgument, callback);
    }

    private void validateGraph(TransformationGraph graph) throws DataMapperExecutionException {
        if (!graph.isInitialized()) {
            throw new DataMapperExecutionException("Graph is not initialized.");
        }
    }

    /**
     * Adapts the raw Result callback to the caller's TransformationResult callback, and releases
     * the counter slot taken in executeLater on done, failure or cancellation.
     */
    private class FutureCallbackProxy implements com.garletia.mule.module.datamapper.api.FutureCallback<Result> {

        private final FutureCallback<TransformationResult> target;

        private TransformationGraph graph;

        public FutureCallbackProxy(FutureCallback<TransformationResult> target, TransformationGraph graph) {
            this.target = target;
            this.graph = graph;
        }

        private void release() {
            try {
                CloverEngineImpl.this.graphCounter.decrement();
            } catch (InterruptedException e) {
                log.warn("Failed to decrement running graph count.", e);
            }
        }

        @Override
        public void done(Result result) {
            // Releasing before calling the target lowers the count even if the target throws.
            release();
            // Pairs the result with the graph's dictionary, the same one fed with inputs before
            // the run.
            target.done(new CloverResult(result, graph.getDictionary()));
        }

        @Override
        public void failed(Throwable throwable) {
            release();
            target.failed(throwable);
        }

        @Override
        public void cancelled() {
            release();
            target.cancelled();
        }
    }

    @Override
    public synchronized void dispose() {
        log.info("Stopping clover transformation graph engine.");
        // Finish submitting graphs
        getThreadManager().free();
        if (getConfig().isWaitForGraphs()) {
            // Wait for all submitted graphs to be finished
            log.info("Waiting for " + graphCounter.getCount() + " graphs to finish execution.");
            try {
                // Waits on the counter with 0; an interruption or other failure is only logged,
                // and the forced shutdown still follows.
                graphCounter.await(0);
            } catch (Exception e) {
                log.warn("Interruted while waiting for grahs to finish.", e);
            }
        }
        // Stop running graphs
        log.info("Aborting " + graphCounter.getCount() + " running graphs.");
        // shutdownNow interrupts running watchdog and node threads and drops queued graphs.
        getThreadManager().freeNow();
        // Clearing the singleton lets initEngine build a new engine afterwards.
        removeInstance();
        log.info("Stopped clover transformation graph engine.");
    }

    /**
     * Synchronized so that concurrent runs never receive the same id.
     */
    private synchronized long nextRunId() {
        return runs++;
    }

    public DataMapperThreadManager getThreadManager() {
        return threadManager;
    }

    public CloverEngineConfig getConfig() {
        return config;
    }

    public void setConfig(CloverEngineConfig config) {
        this.config = config;
    }
}
