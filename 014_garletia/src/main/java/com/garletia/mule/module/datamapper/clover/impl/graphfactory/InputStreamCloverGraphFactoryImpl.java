/*
 * Builds a transformation graph from the input stream given at construction, passing it to the
 * inherited createTransformationGraph(InputStream), with the runtime context factory handed to the
 * superclass.
 */
package com.garletia.mule.module.datamapper.clover.impl.graphfactory;

import com.garletia.mule.module.datamapper.api.exception.DataMapperCreationException;
import com.garletia.mule.module.datamapper.clover.api.GraphRuntimeContextFactory;

import java.io.InputStream;

import org.aldetec.graph.TransformationGraph;

public class InputStreamCloverGraphFactoryImpl extends AbstractGraphFactory
{

    private InputStream graphSourceStream;

    public InputStreamCloverGraphFactoryImpl(GraphRuntimeContextFactory runtimeContextFactory, InputStream graphSourceStream) {
        super(runtimeContextFactory);
        this.graphSourceStream = graphSourceStream;
    }

    @Override
    public TransformationGraph createTransformationGraph() throws DataMapperCreationException {
        // Each call passes the same stream instance, so a later call receives it in whatever state
        // the earlier read left it.
        return createTransformationGraph(graphSourceStream);
    }
}
