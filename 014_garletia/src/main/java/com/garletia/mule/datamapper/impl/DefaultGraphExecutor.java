/*
 * Runs a transformation graph borrowed from a GraphProvider through a TransformationEngine, either
 * synchronously on an input object or asynchronously with the output streamed back through a pipe.
 * Each run takes a graph and builds an argument map with the input under a fixed key plus the
 * caller's arguments. Every run must hand the graph back to the provider. The synchronous path
 * does this in a finally block, while the asynchronous path uses a callback when the run ends, or
 * releases directly if scheduling throws.
 */
package com.garletia.mule.datamapper.impl;

import com.garletia.mule.datamapper.api.FutureCallback;
import com.garletia.mule.datamapper.api.GraphExecutor;
import com.garletia.mule.datamapper.api.GraphProvider;
import com.garletia.mule.datamapper.api.Status;
import com.garletia.mule.datamapper.api.TransformationEngine;
import com.garletia.mule.datamapper.api.TransformationResult;
import com.garletia.mule.datamapper.api.exception.DataMapperExecutionException;

import java.io.IOException;
import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.Validate;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.aldetec.graph.TransformationGraph;

public class DefaultGraphExecutor<T> implements GraphExecutor {

	
	public static final String MULE_INPUT_PAYLOAD_KEY = "inputPayload";

	public static final String MULE_OUTPUT_PAYLOAD_KEY = "outputPayload";

	private static Log logger = LogFactory.getLog(DefaultGraphExecutor.class);

	private GraphProvider<T> graphProvider;
	
	private TransformationEngine<T> engine;

	/**
	 * Creates a new {@link GraphExecutor}
	 * 
	 * @param graphProvider
	 *            GraphProvider to use to get instances of the graph
	 * @return new {@link GraphExecutor}
	 */
	public static <T> DefaultGraphExecutor<T> createGraphExecutor(GraphProvider<T> graphProvider, TransformationEngine<T> engine) {
		return new DefaultGraphExecutor<T>(graphProvider, engine);
	}

	/**
	 * Only the provider is validated; the engine is stored as given.
	 */
	private DefaultGraphExecutor(GraphProvider<T> graphProvider, TransformationEngine<T> engine) {
		Validate.notNull(graphProvider);
		this.graphProvider = graphProvider;
		this.engine = engine;
	}

	@Override
	public Object execute(Object input, Map<String, Object> inputArguments)
			throws DataMapperExecutionException {

		final T graph = graphProvider.takeGraph();
		if (graph instanceof TransformationGraph) {
			TransformationGraph transGraph = (TransformationGraph) graph;
			// Graphs of this type get the calling thread's context class loader for their runtime
			// context before running.
			transGraph.getRuntimeContext().setClassLoader(Thread.currentThread().getContextClassLoader());
		} 

		Map<String, Object> arguments = new HashMap<String, Object>();
		arguments.put(MULE_INPUT_PAYLOAD_KEY, input);
		if (inputArguments != null) {
			// Caller arguments are added after the payload, so a caller entry under "inputPayload"
			// replaces the input.
			arguments.putAll(inputArguments);
		}

		try {
			TransformationResult result = this.getEngine()
					.execute(graph, arguments);
			logger.debug("Graph executed successfully");
			if (result.getStatus() != Status.OK) {
				logger.debug("Error executing graph");
				throw new DataMapperExecutionException("Error executing graph: " + result.getMessage());
			} else {
				List<?> values = result.getResult();
				// A single value is unwrapped, so a list like [x] returns x. Zero values or two or
				// more values return the whole list.
				if (values.size() != 1) {
					return values;
				} else {
					return values.get(0);
				}
			}
		} finally {
			// The graph is released on success, on a non-OK status and on an engine exception.
			graphProvider.releaseGraph(graph);
		}
	}

	@Override
	public InputStream createPipeAndExecuteAsync(InputStream inputStream,
			int pipeSize, Map<String, Object> inputArguments)
			throws DataMapperExecutionException {

		Map<String, Object> arguments = new HashMap<String, Object>();
		arguments.put(MULE_INPUT_PAYLOAD_KEY, inputStream);
		if (inputArguments != null) {
			arguments.putAll(inputArguments);
		}

		PipedOutputStream outputSink = new PipedOutputStream();
		// The engine receives the write end under "outputPayload". The caller reads from the
		// connected PipedInputStream, buffered to pipeSize bytes.
		arguments.put(MULE_OUTPUT_PAYLOAD_KEY, outputSink);
		PipedInputStream inputSource = null;
		final T graph = graphProvider.takeGraph();
		try {
			// PipedInputStream rejects a pipeSize of zero or less with IllegalArgumentException,
			// which lands in the Throwable branch.
			inputSource = new PipedInputStream(outputSink, pipeSize);
			this.getEngine().executeLater(graph, arguments, new GraphExecutionCallback(
					graph));
			// The stream returns before the run finishes, and the callback releases the graph
			// later.
			return inputSource;
		} catch (DataMapperExecutionException e) {
			// Scheduling failed, so the graph is released here and both pipe ends are closed
			// before rethrowing.
			graphProvider.releaseGraph(graph);
			try {
				outputSink.close();
			} catch (IOException e1) {
				logger.error("Error closing outputSink");
			}
			try {
				inputSource.close();
			} catch (IOException e1) {
				logger.error("Error closing inputSource");
			}

			logger.error("Exception while executing transformation graph", e);
			throw e;
		} catch (Throwable e) {
			graphProvider.releaseGraph(graph);
			logger.error("Exception while creating pipe", e);
			throw new RuntimeException(e);
		}
	}

	/**
	 * Each of the three completion paths releases the graph its run took.
	 */
	private class GraphExecutionCallback implements
			FutureCallback<TransformationResult> {

		private final T graph;

		/**
		 * Keeps the graph its own run took, so the graph is released when that run finishes.
		 */
		public GraphExecutionCallback(T graph) {
			this.graph = graph;
		}

		@Override
		public void done(TransformationResult result) {
			release();
		}

		@Override
		public void failed(Throwable throwable) {
			release();
		}

		@Override
		public void cancelled() {
			release();
		}

		private void release() {
			DefaultGraphExecutor.this.graphProvider.releaseGraph(this.graph);
		}
	}

	public TransformationEngine<T> getEngine(){
		return this.engine;
	}
	
}
