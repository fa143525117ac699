/*
 * Status values that a transformation result reports through TransformationResult.getStatus.
 */
package com.garletia.mule.datamapper.api;

public enum Status {
	OK, ERROR, RUNNING, ABORTED, READY
}
