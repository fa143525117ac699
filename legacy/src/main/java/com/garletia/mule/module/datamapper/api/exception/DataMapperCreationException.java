/*
 * Checked exception for failures while creating mapper objects such as executors or graphs, built
 * from a message, a cause, or both.
 */
package com.garletia.mule.module.datamapper.api.exception;

public class DataMapperCreationException extends Exception {

	public DataMapperCreationException(String message) {
		super(message);
	}

	public DataMapperCreationException(Throwable cause) {
		super(cause);
	}

	public DataMapperCreationException(String message, Throwable cause) {
		super(message, cause);
	}
	
}
