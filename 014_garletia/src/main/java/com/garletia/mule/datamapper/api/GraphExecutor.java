/*
 * Runs a mapping graph on an input plus named arguments, returning the output directly or, in the
 * async variant, as an input stream piped from the run.
 */
package com.garletia.mule.datamapper.api;

import com.garletia.mule.datamapper.api.exception.DataMapperExecutionException;

import java.io.InputStream;
import java.util.Map;

public interface GraphExecutor {
	Object execute(Object input, Map<String, Object> inputArguments) throws DataMapperExecutionException;

	InputStream createPipeAndExecuteAsync(InputStream inputObject, int bufferSize, Map<String, Object> inputArguments) throws DataMapperExecutionException;
}
