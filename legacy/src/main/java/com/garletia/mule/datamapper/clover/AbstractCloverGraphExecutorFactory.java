/*
 * Template for Clover-backed executor factories. Subclasses choose the graph factory and how
 * graphs are provided, and this class ties those choices to the shared CloverEngineImpl instance
 * through DefaultGraphExecutor. init sets up the engine from the stored config, and dispose tears
 * it down only if it was initialised. Both lock on this factory instance.
 */
package com.garletia.mule.datamapper.clover;

import com.garletia.mule.module.datamapper.api.GraphExecutor;
import com.garletia.mule.module.datamapper.api.GraphExecutorFactory;
import com.garletia.mule.module.datamapper.api.GraphProvider;
import com.garletia.mule.module.datamapper.api.exception.DataMapperCreationException;
import com.garletia.mule.datamapper.clover.api.CloverGraphFactory;
import com.garletia.mule.module.datamapper.clover.impl.CloverEngineImpl;
import com.garletia.mule.datamapper.clover.impl.graphprovider.RecycleSingleGraphProvider;
import com.garletia.mule.module.datamapper.impl.DefaultGraphExecutor;

import java.io.InputStream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.aldetec.graph.TransformationGraph;

public abstract class AbstractCloverGraphExecutorFactory implements GraphExecutorFactory {
	private static Log logger = LogFactory.getLog(AbstractCloverGraphExecutorFactory.class);
	private CloverEngineConfig engineConfig;

	protected AbstractCloverGraphExecutorFactory(CloverEngineConfig engineConfig) {
		this.engineConfig = engineConfig;
	}

	@Override
	public void init() {
		synchronized (this) {
			CloverEngineImpl.initEngine(engineConfig);
		}
	}

	@Override
	public GraphExecutor createGraphExecutor(String transformationGraphPath) throws DataMapperCreationException {
		// Each call asks the subclass for a new graph factory, which is then passed to the
		// subclass's provider for this path.
		CloverGraphFactory graphFactory = createGraphFactory();
		GraphProvider<TransformationGraph> graphProvider = createGraphProvider(transformationGraphPath, graphFactory);
		return DefaultGraphExecutor.createGraphExecutor(graphProvider, CloverEngineImpl.getInstance());
	}

	/**
	 * An executor of a graph read from the stream; its one graph is reused run after run.
	 */
	@Override
	public GraphExecutor createGraphExecutor(InputStream graphStream) throws DataMapperCreationException {
		// The graph is parsed here, once, and the subclass's createGraphProvider is not consulted,
		// whatever provider that subclass would choose for a path.
		TransformationGraph graph = createGraphFactory().createTransformationGraph(graphStream);
		return DefaultGraphExecutor.createGraphExecutor(RecycleSingleGraphProvider.createGraphProvider(graph), CloverEngineImpl.getInstance());
	}

	protected abstract GraphProvider<TransformationGraph> createGraphProvider(String transformationGraphPath, CloverGraphFactory graphFactory) throws DataMapperCreationException;

	@Override
	public void dispose() {
		synchronized (this) {
			// Skips disposal when the engine was never initialised, for example when dispose
			// follows a failed init.
			if (CloverEngineImpl.isEngineInitialized()) {
				CloverEngineImpl.getInstance().dispose();
			}
		}
	}

	protected abstract CloverGraphFactory createGraphFactory();

}
