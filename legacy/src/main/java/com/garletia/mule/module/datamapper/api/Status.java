package com.garletia.mule.module.datamapper.api;

/**
 * Executed transformation result status
 */
public enum Status {

	/**
	 * Transformation completed successfully.
	 */
	OK,
	ERROR,
	RUNNING,
	ABORTED,
	READY;
	
}
