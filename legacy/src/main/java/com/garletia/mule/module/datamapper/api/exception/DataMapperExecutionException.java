/*
 * Checked exception for failures while running a mapping; CloverEngineImpl wraps dictionary,
 * watchdog and thread manager errors in it.
 */
package com.garletia.mule.module.datamapper.api.exception;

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
