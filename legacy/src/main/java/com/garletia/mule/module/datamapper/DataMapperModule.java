package com.garletia.mule.module.datamapper;

import com.garletia.mule.datamapper.clover.impl.GraphRuntimeContextFactoryImpl;
import com.garletia.mule.datamapper.clover.impl.graphfactory.AppHomeCloverGraphFactoryImpl;
import com.garletia.mule.datamapper.clover.impl.graphprovider.CloverGraphPoolFactory;
import com.garletia.mule.datamapper.clover.impl.graphprovider.PoolGraphProvider;
import com.garletia.mule.module.datamapper.api.GraphExecutor;
import com.garletia.mule.module.datamapper.api.OutputArgumentHandler;
import com.garletia.mule.module.datamapper.api.exception.DataMapperCreationException;
import com.garletia.mule.module.datamapper.api.exception.DataMapperExecutionException;
import com.garletia.mule.module.datamapper.clover.impl.CloverEngineImpl;
import com.garletia.mule.module.datamapper.impl.DefaultGraphExecutor;

import java.util.Map;

import org.aldetec.graph.TransformationGraph;
import org.mule.api.MuleContext;
import org.mule.api.MuleEvent;
import org.mule.api.context.MuleContextAware;
import org.mule.api.lifecycle.InitialisationException;

/**
 * Runs one configured transformation graph for DataMapperMessageProcessor: graphs come from a pool
 * (pre-filled with the initial pool size), run on an engine of the module's own; streamed runs return the
 * output while the graph still writes it, and put the graph's output arguments in the event's flow
 * variables.
 */
public class DataMapperModule implements MuleContextAware
{
    private String transformationGraphPath;
    private int initialPoolSize;
    private MuleContext muleContext;
    private CloverEngineImpl engine;
    private GraphExecutor graphExecutor;

    /**
     * Must run after setTransformationGraphPath, setInitialPoolSize and setMuleContext, because
     * their values are read here. Setter calls made later do not reach the pools.
     */
    public void initialise() throws InitialisationException
    {
        try
        {
            AppHomeCloverGraphFactoryImpl graphFactory = new AppHomeCloverGraphFactoryImpl(muleContext, new GraphRuntimeContextFactoryImpl());
            // Only the synchronous pool is pre-filled with initialPoolSize graphs; the streaming
            // pool below is built with no initial size. Both pools load the same graph path
            // through one factory.
            PoolGraphProvider graphProvider = PoolGraphProvider.createGraphProvider(new CloverGraphPoolFactory(transformationGraphPath, graphFactory), initialPoolSize);
            PoolGraphProvider asyncGraphProvider = PoolGraphProvider.createGraphProvider(new CloverGraphPoolFactory(transformationGraphPath, graphFactory));
            engine = new CloverEngineImpl();
            graphExecutor = DefaultGraphExecutor.<TransformationGraph>createGraphExecutor(graphProvider, asyncGraphProvider, engine);
        }
        catch (Exception e)
        {
            // Any failure above, graph loading included, stops initialisation. If it happened
            // before the engine line, engine stays null.
            throw new InitialisationException(e, this);
        }
    }

    public Object transform(final MuleEvent event, Object input, Map<String, Object> inputArguments, boolean stream, int pipeSize) throws DataMapperExecutionException, DataMapperCreationException
    {
        // Streaming returns before the run ends. Output arguments arrive later through the handler
        // and become flow variables of this event.
        if (stream)
        {
            return graphExecutor.executeStreaming(input, pipeSize, inputArguments, new OutputArgumentHandler()
            {
                @Override
                public void addArgument(String key, Object value)
                {
                    event.getMessage().setInvocationProperty(key, value);
                }
            });
        }
        // Without streaming, pipeSize is unused and only the payload is returned; the run's output
        // arguments are dropped.
        return graphExecutor.execute(input, inputArguments).getPayload();
    }

    public String getOutputContentType()
    {
        return graphExecutor.getOutputContentType();
    }

    public String getOutputEncoding()
    {
        return graphExecutor.getOutputEncoding();
    }

    public void dispose()
    {
        // Null when initialise was never called or failed before the engine was built.
        if (engine != null)
        {
            engine.dispose();
        }
    }

    public void setTransformationGraphPath(String transformationGraphPath)
    {
        this.transformationGraphPath = transformationGraphPath;
    }

    public void setInitialPoolSize(int initialPoolSize)
    {
        this.initialPoolSize = initialPoolSize;
    }

    @Override
    public void setMuleContext(MuleContext muleContext)
    {
        this.muleContext = muleContext;
    }
}
