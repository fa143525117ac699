package com.garletia.mule.datamapper.clover.api;

import com.garletia.mule.module.datamapper.api.exception.DataMapperCreationException;

import java.io.InputStream;

import org.aldetec.graph.TransformationGraph;

/**
 * Builds TordaRel transformation graphs, either from a template id or from a serialized graph
 * stream.
 */
public interface CloverGraphFactory {

	/**
	 * Called by the graph providers with the configured graph path.
	 */
	TransformationGraph createTransformationGraph(String templateId)
			throws DataMapperCreationException;

	/**
	 * Used by the stream variant of createGraphExecutor.
	 */
	TransformationGraph createTransformationGraph(InputStream graphStream)
			throws DataMapperCreationException;

}
