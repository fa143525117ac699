/*
 * Checked exception for failures while executing a mapping graph, thrown by the GraphExecutor and
 * TransformationEngine execution methods.
 */
package com.garletia.mule.datamapper.api.exception;

public class DataMapperExecutionException extends Exception {

	public DataMapperExecutionException(String message, Throwable cause) {
		super(message, cause);
	}

	public DataMapperExecutionException(String message) {
		super(message);
	}

	public DataMapperExecutionException(Throwable cause) {
		super(cause);
	}



}
