package com.garletia.mule.module.datamapper.api;

import com.garletia.mule.module.datamapper.api.exception.DataMapperExecutionException;
import com.garletia.mule.module.datamapper.clover.MappingFormat;

import java.util.Map;

/**
 * Runs graphs of type T, either synchronously or through a FutureCallback.
 */
public interface TransformationEngine<T> {

    /**
     * Executes graph instance and returns transformation result
     *
     * @param graph
     * @param inputArgument
     * @return the transformation result
     * @throws DataMapperExecutionException
     */
    public TransformationResult execute(T graph, Map<String, Object> inputArgument) throws DataMapperExecutionException;

    /**
     * Executes transformation graph later asynchronously
     *
     * @param graph
     * @param inputArgument
     * @param callback
     * @throws DataMapperExecutionException
     */
    public void executeLater(T graph, Map<String, Object> inputArgument, FutureCallback<TransformationResult> callback) throws DataMapperExecutionException;

    /**
     * Stops the engine; graphs may no longer be executed afterwards.
     */
    public void dispose();

    /**
     * Returns the format of the graph's writer node, if the engine can find one.
     */
    MappingFormat getOutputType(T graph);

    String getOutputEncoding(T graph);

}
