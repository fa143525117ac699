/*
 * Clover executor factory for a Mule application. Graphs are loaded by
 * AppHomeCloverGraphFactoryImpl using the Mule context and are served through a pool provider
 * built for each graph path. The Mule context is only passed through to the graph factory.
 */
package com.garletia.mule.datamapper.clover;

import com.garletia.mule.module.datamapper.api.GraphProvider;
import com.garletia.mule.module.datamapper.api.exception.DataMapperCreationException;
import com.garletia.mule.datamapper.clover.api.CloverGraphFactory;
import com.garletia.mule.datamapper.clover.impl.GraphRuntimeContextFactoryImpl;
import com.garletia.mule.datamapper.clover.impl.graphfactory.AppHomeCloverGraphFactoryImpl;
import com.garletia.mule.datamapper.clover.impl.graphprovider.CloverGraphPoolFactory;
import com.garletia.mule.datamapper.clover.impl.graphprovider.PoolGraphProvider;

import java.io.IOException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.aldetec.graph.TransformationGraph;
import org.mule.api.MuleContext;

public class CloverGraphExecutorFactory extends AbstractCloverGraphExecutorFactory {
	private MuleContext muleContext;
	private static Log logger = LogFactory.getLog(CloverGraphExecutorFactory.class);

	public CloverGraphExecutorFactory(MuleContext muleContext, CloverEngineConfig engineConfig) {
		super(engineConfig);
		this.muleContext = muleContext;
	}

	@Override
	protected CloverGraphFactory createGraphFactory() {
		GraphRuntimeContextFactoryImpl graphRuntimeContextFactory;
		try {
			// A new runtime context factory is made on each call. Its IOException is logged and
			// rethrown unchecked, so createGraphExecutor fails without a
			// DataMapperCreationException.
			graphRuntimeContextFactory = new GraphRuntimeContextFactoryImpl();
		} catch (IOException e) {
			logger.error("Error while creating CloverGraphFactory", e);
			throw new RuntimeException(e);
		}
		return new AppHomeCloverGraphFactoryImpl(muleContext, graphRuntimeContextFactory);
	}

	@Override
	protected GraphProvider<TransformationGraph> createGraphProvider(String transformationGraphPath, CloverGraphFactory graphFactory) throws DataMapperCreationException {
		// The pool factory is bound to this path and graph factory, and PoolGraphProvider takes
		// its graphs from it.
		CloverGraphPoolFactory graphPoolFactory = new CloverGraphPoolFactory(transformationGraphPath, graphFactory);
		return PoolGraphProvider.createGraphProvider(graphPoolFactory);
	}
}
