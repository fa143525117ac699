/*
 * Turns a graph definition read from an XML stream into a loaded, initialised TransformationGraph.
 * The public entry point asks the held runtime-context factory for a context on each call and
 * passes it, with the stream, to an overridable loading step that subclasses can replace.
 */
package com.garletia.mule.datamapper.clover.impl.graphfactory;

import com.garletia.mule.module.datamapper.api.exception.DataMapperCreationException;
import com.garletia.mule.datamapper.clover.api.CloverGraphFactory;
import com.garletia.mule.module.datamapper.clover.api.GraphRuntimeContextFactory;

import java.io.InputStream;

import org.aldetec.graph.TransformationGraph;
import org.aldetec.graph.TransformationGraphXMLReaderWriter;
import org.aldetec.graph.runtime.EngineInitializer;
import org.aldetec.graph.runtime.GraphRuntimeContext;

public abstract class AbstractGraphFactory implements CloverGraphFactory {
	
	private GraphRuntimeContextFactory runtimeContextFactory;
	
	public AbstractGraphFactory(GraphRuntimeContextFactory runtimeContextFactory){
		setRuntimeContextFactory(runtimeContextFactory);
	}
	
	@Override
	public TransformationGraph createTransformationGraph(InputStream graphSourceStream) throws DataMapperCreationException {
		// The context is fetched at call time, so a context factory swapped in through the setter
		// applies to every graph built afterwards.
		GraphRuntimeContext graphRuntimeContext = getRuntimeContextFactory().createGraphRuntimeContext();
		return doCreateTransformationGraph(graphSourceStream, graphRuntimeContext);
	}

	/**
	 * Loading must come before initialisation because initGraph works on the graph that loadGraph
	 * returns, and both use the same context. Any exception, checked or runtime, is wrapped in
	 * DataMapperCreationException so callers handle one failure type.
	 */
	protected TransformationGraph doCreateTransformationGraph(InputStream graphSourceStream, GraphRuntimeContext context) throws DataMapperCreationException{
		try{
			TransformationGraph graph = TransformationGraphXMLReaderWriter.loadGraph(graphSourceStream, context);
			EngineInitializer.initGraph(graph, context);
			return graph;
		}catch(Exception e){
			throw new DataMapperCreationException(e);
		}
	}


	public GraphRuntimeContextFactory getRuntimeContextFactory() {
		return runtimeContextFactory;
	}

	public void setRuntimeContextFactory(
			GraphRuntimeContextFactory runtimeContextFactory) {
		this.runtimeContextFactory = runtimeContextFactory;
	}
}
