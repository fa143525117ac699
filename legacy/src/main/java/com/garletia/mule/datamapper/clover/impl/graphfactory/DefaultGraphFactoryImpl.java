package com.garletia.mule.datamapper.clover.impl.graphfactory;

import com.garletia.mule.module.datamapper.api.exception.DataMapperCreationException;
import com.garletia.mule.module.datamapper.clover.api.GraphRuntimeContextFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.aldetec.graph.TransformationGraph;
import org.apache.commons.io.IOUtils;

/**
 * Finds a graph by its path on the class path, else as a file path.
 */
public class DefaultGraphFactoryImpl extends AbstractGraphFactory
{

    public DefaultGraphFactoryImpl(GraphRuntimeContextFactory runtimeContextFactory)
    {
        super(runtimeContextFactory);
    }

    @Override
    public TransformationGraph createTransformationGraph(String graphPath) throws DataMapperCreationException
    {
        // The class path resource is looked up with the calling thread's context class loader.
        InputStream graphStream = Thread.currentThread().getContextClassLoader().getResourceAsStream(graphPath);
        try
        {
            if (graphStream == null)
            {
                // A missing file raises FileNotFoundException, an IOException, and is reported as
                // "Graph not found".
                graphStream = new FileInputStream(graphFile(graphPath));
            }
            return createTransformationGraph(graphStream);
        }
        catch (IOException e)
        {
            throw new DataMapperCreationException("Graph not found: " + graphPath, e);
        }
        finally
        {
            // The stream is closed only after the graph is built, and also when building fails. It
            // is still null here if the file could not be opened.
            IOUtils.closeQuietly(graphStream);
        }
    }

    /**
     * The file read when the class path has no resource of the path: the path itself.
     */
    protected File graphFile(String graphPath)
    {
        return new File(graphPath);
    }
}
