package com.garletia.mule.module.datamapper.api;

import java.util.Map;

/**
 * Transformation result
 */
public interface TransformationResult {

	/**
	 * Transformation result status
	 */
	public Status getStatus();

	/**
	 * Status text message
	 */
	public String getMessage();

	/**
	 * Transformation output data
	 */
	public Object getPayload();

	/**
	 * Return output arguments collected during transformation.
	 */
	public Map<String, Object> getOutputArguments();

	/**
	 * Returns the exception that broke the execution.
	 */
	public Throwable getCauseException();
}
