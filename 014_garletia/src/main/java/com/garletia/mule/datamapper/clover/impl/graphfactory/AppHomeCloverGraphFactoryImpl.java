package com.garletia.mule.datamapper.clover.impl.graphfactory;

import com.garletia.mule.module.datamapper.api.exception.DataMapperCreationException;
import com.garletia.mule.module.datamapper.clover.api.GraphRuntimeContextFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.aldetec.graph.TransformationGraph;
import org.apache.commons.io.IOUtils;
import org.mule.api.MuleContext;

/**
 * Finds a graph by its path: on the application's class path first, then as a file under the
 * application's home (the working directory of its configuration), then as a file path of its own.
 */
public class AppHomeCloverGraphFactoryImpl extends AbstractGraphFactory
{
    private final MuleContext muleContext;

    public AppHomeCloverGraphFactoryImpl(MuleContext muleContext, GraphRuntimeContextFactory runtimeContextFactory)
    {
        super(runtimeContextFactory);
        this.muleContext = muleContext;
    }

    @Override
    public TransformationGraph createTransformationGraph(String graphPath) throws DataMapperCreationException
    {
        InputStream graphStream = Thread.currentThread().getContextClassLoader().getResourceAsStream(graphPath);
        try
        {
            if (graphStream == null)
            {
                File graphFile = new File(muleContext.getConfiguration().getWorkingDirectory(), graphPath);
                graphStream = new FileInputStream(graphFile.exists() ? graphFile : new File(graphPath));
            }
            return createTransformationGraph(graphStream);
        }
        catch (IOException e)
        {
            throw new DataMapperCreationException("Graph not found: " + graphPath, e);
        }
        finally
        {
            IOUtils.closeQuietly(graphStream);
        }
    }
}
