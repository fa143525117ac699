/*
 * Lifecycle for building graph executors by graph location: call init first and dispose last.
 */
package com.garletia.mule.datamapper.api;

import com.garletia.mule.datamapper.api.exception.DataMapperCreationException;

public interface GraphExecutorFactory {
	void init();

	GraphExecutor createGraphExecutor(String graphUrl) throws DataMapperCreationException;

	void dispose();
}
