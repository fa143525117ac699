/*
 * Contract for a factory that builds GraphExecutor instances from a mapping given as a String or
 * an InputStream, with init and dispose as its lifecycle calls.
 */
package com.garletia.mule.module.datamapper.api;

import com.garletia.mule.module.datamapper.api.exception.DataMapperCreationException;

import java.io.InputStream;

public interface GraphExecutorFactory {
	public void init();
	public GraphExecutor createGraphExecutor(String yamlMapping) throws DataMapperCreationException;
	public GraphExecutor createGraphExecutor(InputStream yamlMapping) throws DataMapperCreationException;
	public void dispose();
}
