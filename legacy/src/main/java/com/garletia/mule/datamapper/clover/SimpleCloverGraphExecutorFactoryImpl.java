/*
 * Clover executor factory that needs no Mule context. Graphs come from DefaultGraphFactoryImpl,
 * and each path gets a RecycleSingleGraphProvider instead of a pool.
 */
package com.garletia.mule.datamapper.clover;

import com.garletia.mule.module.datamapper.api.GraphProvider;
import com.garletia.mule.module.datamapper.api.exception.DataMapperCreationException;
import com.garletia.mule.datamapper.clover.api.CloverGraphFactory;
import com.garletia.mule.datamapper.clover.impl.GraphRuntimeContextFactoryImpl;
import com.garletia.mule.datamapper.clover.impl.graphfactory.DefaultGraphFactoryImpl;
import com.garletia.mule.datamapper.clover.impl.graphprovider.RecycleSingleGraphProvider;

import java.io.IOException;

import org.aldetec.graph.TransformationGraph;

public class SimpleCloverGraphExecutorFactoryImpl extends AbstractCloverGraphExecutorFactory {

	public SimpleCloverGraphExecutorFactoryImpl(CloverEngineConfig engineConfig) {
		super(engineConfig);
	}

	@Override
	protected CloverGraphFactory createGraphFactory() {
		GraphRuntimeContextFactoryImpl graphRuntimeContextFactory;
		try {
			graphRuntimeContextFactory = new GraphRuntimeContextFactoryImpl();
		} catch (IOException e) {
			// Unlike CloverGraphExecutorFactory, this rethrows the IOException unchecked without
			// logging it.
			throw new RuntimeException(e);
		}
		return new DefaultGraphFactoryImpl(graphRuntimeContextFactory);
	}

	@Override
	protected GraphProvider<TransformationGraph> createGraphProvider(String transformationGraphPath, CloverGraphFactory graphFactory) throws DataMapperCreationException {
		// The provider is built directly from the path and graph factory, with no separate pool
		// factory.
		return RecycleSingleGraphProvider.createGraphProvider(transformationGraphPath, graphFactory);
	}
}
