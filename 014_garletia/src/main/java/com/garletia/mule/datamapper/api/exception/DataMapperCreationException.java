/*
 * Checked exception for failures while building a graph executor, with message-only, cause-only
 * and message-plus-cause constructors.
 */
package com.garletia.mule.datamapper.api.exception;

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
