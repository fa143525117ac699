/*
 * Checked exception for graph-building failures, carrying a message and optionally the exception
 * that caused it.
 */
package com.garletia.mule.datamapper.ui.graph;

public class GraphBuilderException extends Exception {

	private static final long serialVersionUID = 1L;

	public GraphBuilderException(String message) {
		super(message);
	}

	public GraphBuilderException(String message, Exception cause) {
		super(message, cause);
	}
}
