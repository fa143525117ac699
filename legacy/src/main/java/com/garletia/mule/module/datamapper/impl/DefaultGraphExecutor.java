/*
 * Runs mapping graphs borrowed from a GraphProvider through a TransformationEngine, either
 * synchronously or in the background with output streamed back to the caller. Each run builds an
 * argument map holding the input payload, an output slot and any caller arguments, which are added
 * last and so can replace either entry. After a synchronous run the graph goes back to the
 * provider on success and is invalidated on failure. Streaming runs use the async provider and
 * hand that duty to GraphExecutionCallback. File-based output formats stream through byte pipes,
 * others through a BlockingPipeList iterator.
 */
package com.garletia.mule.module.datamapper.impl;

import com.garletia.mule.module.datamapper.api.FutureCallback;
import com.garletia.mule.module.datamapper.api.GraphExecutor;
import com.garletia.mule.module.datamapper.api.GraphProvider;
import com.garletia.mule.module.datamapper.api.OutputArgumentHandler;
import com.garletia.mule.module.datamapper.api.Status;
import com.garletia.mule.module.datamapper.api.TransformationEngine;
import com.garletia.mule.module.datamapper.api.TransformationResult;
import com.garletia.mule.module.datamapper.api.exception.DataMapperExecutionException;
import com.garletia.mule.module.datamapper.clover.MappingFormat;
import com.garletia.mule.module.datamapper.util.BlockingPipeList;

import java.io.Closeable;
import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.lang.Validate;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DefaultGraphExecutor<T> implements GraphExecutor
{

    /**
     * Argument-map keys under which the engine receives the input payload and the output target.
     */
    public static final String MULE_INPUT_PAYLOAD_KEY = "inputPayload";
    public static final String MULE_OUTPUT_PAYLOAD_KEY = "outputPayload";
    private static Log logger = LogFactory.getLog(DefaultGraphExecutor.class);
    private GraphProvider<T> graphProvider;
    private TransformationEngine<T> engine;
    /**
     * Provider for streaming runs; the two-argument factory makes it the same object as
     * graphProvider.
     */
    private GraphProvider<T> asyncGraphProvider;

    public static <T> DefaultGraphExecutor<T> createGraphExecutor(GraphProvider<T> graphProvider,
                                                                         GraphProvider<T> asyncGraphProvider,
                                                                         TransformationEngine<T> engine) {

        return new DefaultGraphExecutor<T>(graphProvider,asyncGraphProvider,engine);
    }

    /**
     * One provider for both the synchronous and the streaming runs.
     */
    public static <T> DefaultGraphExecutor<T> createGraphExecutor(GraphProvider<T> graphProvider, TransformationEngine<T> engine) {
        return new DefaultGraphExecutor<T>(graphProvider, graphProvider, engine);
    }

    private DefaultGraphExecutor(GraphProvider<T> graphProvider, GraphProvider<T> asyncGraphProvider, TransformationEngine<T> engine) {
        // Only the synchronous provider is checked here; asyncGraphProvider and engine are stored
        // without a check.
        Validate.notNull(graphProvider);
        this.asyncGraphProvider = asyncGraphProvider;
        this.graphProvider = graphProvider;
        this.engine = engine;
    }

    @Override
    public TransformationResult execute(Object input, Map<String, Object> inputArguments) throws DataMapperExecutionException
    {
        T currentGraph = graphProvider.takeGraph();
        Map<String, Object> arguments = new HashMap<>();
        arguments.put(MULE_INPUT_PAYLOAD_KEY,input);
        arguments.put(MULE_OUTPUT_PAYLOAD_KEY,null);
        if (inputArguments != null)
        {
            arguments.putAll(inputArguments);
        }
        TransformationResult result = null;
        try
        {

            // If execute throws, result stays null, so the finally block invalidates the graph
            // instead of releasing it.
            result = getEngine().execute(currentGraph,arguments);
            if (logger.isDebugEnabled()) logger.debug("Graph executed successfully");
            // A non-OK status becomes an exception carrying the engine's message and cause; the
            // finally block still runs and invalidates the graph.
            if (result.getStatus()!=Status.OK){

                throw new DataMapperExecutionException("Error executing graph: " + result.getMessage(), result.getCauseException());
            }

        }
        finally
        {
            if (result != null && result.getStatus()==Status.OK)
            {
                graphProvider.releaseGraph(currentGraph);
            }
            else
            {
                graphProvider.invalidateObject(currentGraph);
            }
        }

        return result;
    }

    /**
     * Starts the graph in the background writing into a BlockingPipeList sized by pipeSize and
     * returns its iterator at once, so the caller consumes output while the graph produces it.
     */
    private Iterator<?> executeObjectStreaming(int pipeSize, T currentGraph, Map<String, Object> arguments, OutputArgumentHandler outputArgumentHandler) throws DataMapperExecutionException
    {
        BlockingPipeList<?> outputSource = new BlockingPipeList<>(pipeSize);
        arguments.put(MULE_OUTPUT_PAYLOAD_KEY,outputSource);
        try {
            // The pipe list is passed to the callback as its closeable, so the callback closes it
            // when the run is done, fails or is cancelled.
            getEngine().executeLater(currentGraph,arguments, new GraphExecutionCallback(currentGraph,outputSource,outputArgumentHandler));
            return outputSource.iterator();
        } catch (DataMapperExecutionException e) {
            this.asyncGraphProvider.invalidateObject(currentGraph);
            outputSource.close();
            logger.error("Exception while executing transformation graph", e);
            throw e;
        } catch (Throwable e) {
            this.asyncGraphProvider.invalidateObject(currentGraph);
            logger.error("Exception while initializing the graph", e);
            throw new RuntimeException(e);
        }

    }

    @Override
    public Object executeStreaming(Object inputStream, int pipeSize, Map<String, Object> inputArguments, OutputArgumentHandler outputArgumentHandler) throws DataMapperExecutionException
    {
        Map<String, Object> arguments = new HashMap<>();
        arguments.put(MULE_INPUT_PAYLOAD_KEY,inputStream);
        if (inputArguments != null)
        {
            arguments.putAll(inputArguments);
        }
        // The graph is taken before its output type is read, so one instance decides the pipe kind
        // and also runs.
        T currentGraph = asyncGraphProvider.takeGraph();
        MappingFormat outputType = getEngine().getOutputType(currentGraph);
        // File-based formats produce bytes and stream through piped streams; other formats stream
        // objects through the pipe list.
        if (outputType.isFileBased())
        {
            return executeFileStreaming(pipeSize, currentGraph, arguments,outputArgumentHandler);
        }
        else
        {
            return executeObjectStreaming(pipeSize,currentGraph,arguments,outputArgumentHandler);
        }
    }

    @Override
    public String getOutputContentType()
    {
        // Borrows a graph only to read its output type, and returns it in the finally block even
        // if the engine call throws.
        T currentGraph = graphProvider.takeGraph();
        try
        {
            return getEngine().getOutputType(currentGraph).getContentType();
        }
        finally
        {
            graphProvider.releaseGraph(currentGraph);
        }
    }

    @Override
    public String getOutputEncoding()
    {
        T currentGraph = graphProvider.takeGraph();
        try
        {
            return getEngine().getOutputEncoding(currentGraph);
        }
        finally
        {
            graphProvider.releaseGraph(currentGraph);
        }
    }

    /**
     * Joins a PipedInputStream with a pipeSize buffer to the sink the graph writes into, starts
     * the graph in the background and returns the reading end to the caller.
     */
    private Object executeFileStreaming(int pipeSize, T currentGraph, Map<String, Object> arguments, OutputArgumentHandler extraArgumentsHandler) throws DataMapperExecutionException
    {
        PipedOutputStream outputSink = new PipedOutputStream();
        arguments.put(MULE_OUTPUT_PAYLOAD_KEY,outputSink);
        PipedInputStream inputSource = null;
        try {

            inputSource = new PipedInputStream(outputSink,pipeSize);
            // No closeable is passed, so the callback closes neither pipe end when the run
            // finishes.
            getEngine().executeLater(currentGraph,arguments, new GraphExecutionCallback(currentGraph, null, extraArgumentsHandler));
            return inputSource;
        } catch (DataMapperExecutionException e) {
            this.asyncGraphProvider.invalidateObject(currentGraph);
            try
            {
                outputSink.close();
            }
            catch (IOException e1)
            {
                logger.error("Error closing outputSink");
            }
            try
            {
                // inputSource is set by this point, since among the calls in the try block only
                // executeLater throws DataMapperExecutionException.
                inputSource.close();
            }
            catch (IOException e1)
            {
                logger.error("Error closing inputSource");
            }
            logger.error("Exception while executing transformation graph", e);
            throw e;
        } catch (Throwable e) {
            this.asyncGraphProvider.invalidateObject(currentGraph);
            logger.error("Exception while initializing the graph", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Ends a background run: on success it forwards the result's output arguments to the handler,
     * on failure it records the error, and in each case release returns or discards the graph and
     * closes the closeable if one was given.
     */
    private class GraphExecutionCallback implements FutureCallback<TransformationResult>
    {
        private final T graph;
        private Closeable closeable;
        private OutputArgumentHandler outputArgumentHandler;
        private Throwable throwable;

        public GraphExecutionCallback(T graph, Closeable closeable, OutputArgumentHandler outputArgumentHandler)
        {
            this.graph = graph;
            this.closeable = closeable;
            this.outputArgumentHandler = outputArgumentHandler;
        }

        @Override
        public void done(TransformationResult result)
        {
            // Each output argument of the result is forwarded by key; the handler is called only
            // when the result has at least one.
            Map<String, Object> otherResults = result.getOutputArguments();
            for (Map.Entry<String, Object> outputArgument : otherResults.entrySet())
            {
                outputArgumentHandler.addArgument(outputArgument.getKey(),outputArgument.getValue());
            }
            release();
        }

        @Override
        public void failed(Throwable throwable)
        {
            // Recording the throwable is what makes release invalidate the graph rather than
            // return it.
            this.throwable = throwable;
            logger.error("Error while executing graph ", throwable);
            release();
        }

        @Override
        public void cancelled()
        {
            // Cancellation leaves throwable null, so the graph goes back to the provider as after
            // a success.
            release();
        }

        private void release()
        {
            if (throwable != null)
            {
                asyncGraphProvider.invalidateObject(graph);
            }
            else
            {
                asyncGraphProvider.releaseGraph(graph);
            }
            // The graph is returned or invalidated before closing, and a close error is only
            // logged, so the graph is never left out of the provider.
            try
            {
                if (closeable != null)
                {
                    closeable.close();
                }
            }
            catch (IOException e)
            {
                logger.error("Error while closing  ", e);
            }
        }
    }

    public TransformationEngine<T> getEngine()
    {
        return engine;
    }
}
