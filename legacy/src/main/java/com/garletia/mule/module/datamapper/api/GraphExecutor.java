package com.garletia.mule.module.datamapper.api;

import com.garletia.mule.module.datamapper.api.exception.DataMapperExecutionException;

import java.util.Map;

/**
 * Runs one mapping against a payload with the given variables.
 */
public interface GraphExecutor {

	TransformationResult execute(Object payload, Map<String, Object> variables) throws DataMapperExecutionException;
	/**
	 * If {@link #getOutputContentType()} is {@link CollectionOutputMappingFormat#isStreamedOutput} and any of its formats, the outputStream
	 * returned by the created {@link org.aldetec.graph.runtime.GraphRuntimeContext output stream} is returned without flushing. While for other cases
     * the results of the transformation are immediately returned with {@link DataMapperTransformationResult#getPayload()}.
	 * @param payload
	 * @param expectedExitCode
	 * @param variables
	 * @return outputStream or DataMapperTransformationResult instance
	 */
	Object executeStreaming(Object payload, final int expectedExitCode, Map<String, Object> variables,
							OutputArgumentHandler outputArgumentHandler) throws DataMapperExecutionException;

    /**
     * Decides whether executeStreaming returns an unflushed output stream or a finished result.
     */
    String getOutputContentType();
	String getOutputEncoding();


}
