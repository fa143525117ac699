/*
 * Runs aldetec transformation graphs in one of two ways: synchronously on the caller's thread
 * through a SingleThreadWatchDog, or asynchronously through a DataMapperThreadManager. initEngine
 * creates a process-wide instance and dispose clears it; getInstance fails until initEngine has
 * run. Both run paths first check that the graph is initialized and copy the input arguments into
 * the graph's dictionary, which is then handed to CloverResult with the run's Result. Asynchronous
 * runs are tracked in graphCounter. It is incremented after the thread manager accepts the
 * watchdog and decremented by FutureCallbackProxy when the run ends, so dispose can wait for
 * running graphs before forcing the thread manager down.
 */
package com.garletia.mule.module.datamapper.clover.impl;

import com.garletia.mule.module.datamapper.api.FutureCallback;
import com.garletia.mule.datamapper.clover.CloverEngineConfig;
import com.garletia.mule.module.datamapper.api.TransformationEngine;
import com.garletia.mule.module.datamapper.api.TransformationResult;
import com.garletia.mule.module.datamapper.api.exception.DataMapperExecutionException;
import com.garletia.mule.module.datamapper.clover.MappingFormat;
import com.garletia.mule.datamapper.clover.impl.DataMapperThreadManager;
import com.garletia.mule.module.datamapper.util.Counter;

import java.util.Collection;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.aldetec.exception.ComponentNotReadyException;
import org.aldetec.graph.Node;
import org.aldetec.graph.Result;
import org.aldetec.graph.TransformationGraph;
import org.aldetec.graph.dictionary.Dictionary;
import org.aldetec.graph.runtime.EngineInitializer;
import org.aldetec.graph.runtime.GraphRuntimeContext;
import org.aldetec.graph.runtime.SingleThreadWatchDog;
import org.aldetec.graph.runtime.WatchDog;

/**
 * Clover transformation graph engine
 */
public class CloverEngineImpl implements TransformationEngine<TransformationGraph> {

    private static Log log = LogFactory.getLog(CloverEngineImpl.class);

    /**
     * Both limits are read from system properties when the class loads. Each is 0 if its property
     * is unset or not an integer, and both are passed to DataMapperThreadManager.
     */
    public static final int DEFAULT_MAX_GRAPH = Integer.getInteger("com.garletia.datamapper.max_graph", 0);
    public static final int DEFAULT_MAX_NODES = Integer.getInteger("com.garletia.datamapper.max_nodes", 0);
    private DataMapperThreadManager threadManager;
    /**
     * Counts asynchronous runs accepted by the thread manager and not yet ended; dispose passes 0
     * to its await before forcing shutdown.
     */
    private Counter graphCounter = new Counter();
    /**
     * Source of run ids for asynchronous runs; it is read and advanced only in nextRunId, under
     * the instance lock.
     */
    private long runs;

    private CloverEngineImpl(DataMapperThreadManager threadManager) {
        this.threadManager = threadManager;
    }

    /**
     * Builds its own thread manager with the system-property limits; this constructor does not
     * register the process-wide instance.
     */
    public CloverEngineImpl() {
        this(new DataMapperThreadManager(DEFAULT_MAX_GRAPH, DEFAULT_MAX_NODES));
    }

    /**
     * Process-wide engine of the executor factories; null until initEngine and again after its dispose.
     */
    private static CloverEngineImpl instance;

    /**
     * Starts the process-wide engine once; later calls leave it as it is and return false.
     */
    public static synchronized boolean initEngine(CloverEngineConfig config) {
        if (instance != null) {
            return false;
        }
        // The library is set up from the config's plugin directory before instance is assigned. If
        // this throws, instance stays null and a later call tries again.
        EngineInitializer.initEngine(config.getCloverPluginDirPath(), null, null);
        instance = new CloverEngineImpl();
        return true;
    }

    /**
     * Throws an unchecked exception rather than returning null when initEngine has not run or the
     * engine has been disposed.
     */
    public static synchronized TransformationEngine<TransformationGraph> getInstance() {
        if (instance == null) {
            throw new RuntimeException("Engine not initialized");
        }
        return instance;
    }

    public static synchronized boolean isEngineInitialized() {
        return instance != null;
    }


    public TransformationResult execute(TransformationGraph graph, GraphRuntimeContext context, Map<String, Object> inputArgument) throws DataMapperExecutionException {
        validateGraph(graph);
        Dictionary dictionary = graph.getDictionary();
        try {
            // Each input argument becomes a dictionary entry under its own key. An empty map
            // leaves the dictionary unchanged, and a null map throws NullPointerException. A
            // failure part way through leaves the earlier keys set.
            for (Map.Entry<String, Object> inArgumentEntry : inputArgument.entrySet()) {
                dictionary.setValue(inArgumentEntry.getKey(), inArgumentEntry.getValue());
            }

        } catch (ComponentNotReadyException e) {
            log.error("Exception while generating dictionary", e);
            throw new DataMapperExecutionException(e);
        }

        // the graph run may change the context class loader, restore it afterwards
        ClassLoader muleContextClassLoader = Thread.currentThread().getContextClassLoader();
        try {
            SingleThreadWatchDog watchDog = new SingleThreadWatchDog(graph, context);
            watchDog.init();
            // CloverResult pairs the Result from watchDog.call() with the dictionary; the
            // watchdog's cause exception is copied onto it so a non-OK result keeps its reason.
            CloverResult cloverResult = new CloverResult(watchDog.call(), dictionary);
            cloverResult.setCauseException(watchDog.getCauseException());
            return cloverResult;
        } catch (Exception e) {
            throw new DataMapperExecutionException("Data Mapper execution failed.", e);
        } finally {
            Thread.currentThread().setContextClassLoader(muleContextClassLoader);
        }
    }

    @Override
    public MappingFormat getOutputType(TransformationGraph graph) {
        // Returns the format of the first node whose type equals some format's writer type,
        // scanning in the node map's iteration order, so with several writer nodes that order
        // decides which one wins; null when no node matches.
        Map<String, Node> nodes = graph.getNodes();
        Collection<Node> values = nodes.values();
        for (Node value : values) {
            String type = value.getType();
            for (MappingFormat mappingFormat : MappingFormat.values()) {
                if (mappingFormat.getWriterType().equals(type)) {
                    return mappingFormat;
                }
            }
        }
        return null;
    }

    @Override
    public String getOutputEncoding(TransformationGraph graph) {
        // Same scan as getOutputType, but asks the matched format for the encoding of that node;
        // null when no writer node matches.
        Map<String, Node> nodes = graph.getNodes();
        Collection<Node> values = nodes.values();
        for (Node value : values) {
            String type = value.getType();
            for (MappingFormat mappingFormat : MappingFormat.values()) {
                if (mappingFormat.getWriterType().equals(type)) {
                    return mappingFormat.getEncoding(value);
                }
            }
        }
        return null;
    }

    @Override
    public TransformationResult execute(TransformationGraph graph, Map<String, Object> inputArgument) throws DataMapperExecutionException {
        return execute(graph, graph.getRuntimeContext(), inputArgument);
    }

    /**
     * The dictionary is filled on the calling thread before the watchdog is queued, so the inputs
     * are already in place when the thread manager starts the run.
     */
    public void executeLater(TransformationGraph graph, GraphRuntimeContext context, Map<String, Object> inputArgument, FutureCallback<TransformationResult> callback) throws DataMapperExecutionException {
        validateGraph(graph);
        Dictionary dictionary = graph.getDictionary();
        try {
            for (Map.Entry<String, Object> inArgumentEntry : inputArgument.entrySet()) {
                dictionary.setValue(inArgumentEntry.getKey(), inArgumentEntry.getValue());
            }

        } catch (ComponentNotReadyException e) {
            log.error("Exception while generating dictionary", e);
            throw new DataMapperExecutionException(e);
        }

        WatchDog watchDog = new WatchDog(graph, context);
        getThreadManager().initWatchDog(watchDog);
        // Each asynchronous run on this engine gets the next id, starting at 0.
        context.setRunId(nextRunId());
        // The proxy turns the raw Result into a CloverResult for the caller and decrements
        // graphCounter however the run ends.
        FutureCallbackProxy proxy = new FutureCallbackProxy(graph, callback);
        try {
            getThreadManager().executeWatchDog(watchDog, proxy);
            // Counted only after executeWatchDog returns; if it throws, the count is untouched and
            // the exception is wrapped.
            graphCounter.increment();
        } catch (RuntimeException e) {
            throw new DataMapperExecutionException(e);
        }
    }

    @Override
    public void executeLater(TransformationGraph graph, Map<String, Object> inputArgument, FutureCallback<TransformationResult> callback) throws DataMapperExecutionException {
        executeLater(graph, graph.getRuntimeContext(), inputArgument, callback);
    }

    /**
     * Both run paths need graph.isInitialized(), so an uninitialized graph fails here rather than
     * inside a watchdog.
     */
    private void validateGraph(TransformationGraph graph) throws DataMapperExecutionException {
        if (!graph.isInitialized()) {
            throw new DataMapperExecutionException("Graph is not initialized.");
        }
    }

    /**
     * Adapts the thread manager's Result callback to the caller's callbacks. Each event first
     * calls release() and then goes to every target in array order.
     */
    private class FutureCallbackProxy implements FutureCallback<Result> {
        private final FutureCallback<TransformationResult>[] targets;
        private TransformationGraph graph;

        public FutureCallbackProxy(TransformationGraph graph, FutureCallback<TransformationResult>... target) {
            this.targets = target;
            this.graph = graph;
        }

        /**
         * An interrupted decrement is logged and swallowed so the targets are still notified.
         */
        private void release() {
            try {
                graphCounter.decrement();
            } catch (InterruptedException e) {
                log.warn("Failed to decrement running graph count.", e);
            }
        }

        @Override
        public void done(Result result) {
            release();
            for (FutureCallback<TransformationResult> target : targets) {
                // Each target gets its own CloverResult built over the graph's dictionary as it is
                // at completion.
                target.done(new CloverResult(result, graph.getDictionary()));
            }
        }

        @Override
        public void failed(Throwable t) {
            release();
            for (FutureCallback<TransformationResult> target : targets) {
                target.failed(t);
            }
        }

        @Override
        public void cancelled() {
            release();
            for (FutureCallback<TransformationResult> target : targets) {
                target.cancelled();
            }
        }

    }

    @Override
    public synchronized void dispose() {
        log.info("Stopping clover transformation graph engine.");
        getThreadManager().free();
        log.info("Waiting for " + graphCounter.getCount() + " graphs to finish execution.");
        try {
            graphCounter.await(0);
        } catch (Exception e) {
            log.warn("Interruted while waiting for grahs to finish.", e);
        }
        log.info("Aborting " + graphCounter.getCount() + " running graphs.");
        getThreadManager().freeNow();
        // Clears the shared instance only when it is this engine, so disposing a separately built
        // engine leaves the shared one in place; after this, initEngine can create a new one.
        synchronized (CloverEngineImpl.class) {
            if (instance == this) {
                instance = null;
            }
        }
        log.info("Stopped clover transformation graph engine.");
    }

    /**
     * Returns the current count and then advances it: the first call returns 0, the second 1.
     */
    private synchronized long nextRunId() {
        return runs++;
    }

    public DataMapperThreadManager getThreadManager() {
        return threadManager;
    }
}
