package com.garletia.mule.datamapper.jsonschema;

/**
 * A type of a JSON schema: tells whether a parsed JSON value belongs to it and, if not, why.
 */
public interface JSONType {

	boolean contains(Object obj);

	/**
	 * Meant for values that contains rejects; it says why they do not fit.
	 */
	String explain(Object obj);

	boolean isOptional();

	boolean isJSONPrimitive();

	boolean isJSONArray();

	boolean isJSONObject();
}
