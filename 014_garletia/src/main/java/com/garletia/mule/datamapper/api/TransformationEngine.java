package com.garletia.mule.datamapper.api;

import com.garletia.mule.datamapper.api.exception.DataMapperExecutionException;

import java.util.Map;

/**
 * Common engine interface defining basic contracts for clover and other
 * potential engines.
 */
public interface TransformationEngine<T> {
	/**
	 * Blocks until the graph finishes and returns its result.
	 */
	TransformationResult execute(T graph, Map<String, Object> inputArguments) throws DataMapperExecutionException;

	/**
	 * Returns at once; the outcome arrives through the callback.
	 */
	void executeLater(T graph, Map<String, Object> inputArguments, FutureCallback<TransformationResult> callback) throws DataMapperExecutionException;

	void dispose();
}
