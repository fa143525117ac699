package com.garletia.mule.module.datamapper.api;

import com.garletia.mule.datamapper.clover.CloverEngineConfig;
import com.garletia.mule.datamapper.clover.SimpleCloverGraphExecutorFactoryImpl;
import com.garletia.mule.module.datamapper.api.exception.DataMapperCreationException;
import com.garletia.mule.module.datamapper.api.exception.DataMapperExecutionException;

import java.io.InputStream;
import java.util.Map;

/**
 * One run of a graph given as a stream, for the editor's preview (which calls execute by name): starts the
 * engine, maps the payload with the input arguments and returns the output.
 */
public class DataMapperHelper
{

    public Object execute(InputStream graph, Object payload, Map<String, Object> inputArguments) throws DataMapperCreationException, DataMapperExecutionException
    {
        SimpleCloverGraphExecutorFactoryImpl factory = new SimpleCloverGraphExecutorFactoryImpl(CloverEngineConfig.createDefault());
        // Each call builds and starts its own factory. The finally block disposes of it even when
        // creating or running the executor throws.
        factory.init();
        try
        {
            // Only the payload is returned; the run's output arguments are dropped.
            return factory.createGraphExecutor(graph).execute(payload, inputArguments).getPayload();
        }
        finally
        {
            factory.dispose();
        }
    }
}
