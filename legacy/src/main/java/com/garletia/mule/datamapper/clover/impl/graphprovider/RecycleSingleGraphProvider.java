package com.garletia.mule.datamapper.clover.impl.graphprovider;

import com.garletia.mule.datamapper.clover.api.CloverGraphFactory;
import com.garletia.mule.module.datamapper.api.GraphProvider;
import com.garletia.mule.module.datamapper.api.exception.DataMapperCreationException;

import java.util.concurrent.Semaphore;

import org.aldetec.graph.TransformationGraph;

/**
 * One graph, reused run after run: a taker waits until the previous run has handed it back. An invalidated
 * graph is freed and built again from its path on the next take.
 */
public class RecycleSingleGraphProvider implements GraphProvider<TransformationGraph>
{
    private final String graphPath;
    private final CloverGraphFactory graphFactory;
    /**
     * One permit: at most one caller holds the graph between a take and its release or
     * invalidation. Release and acquire also make the field write visible to the next taker.
     */
    private final Semaphore available = new Semaphore(1);
    private TransformationGraph graph;

    private RecycleSingleGraphProvider(TransformationGraph graph, String graphPath, CloverGraphFactory graphFactory)
    {
        this.graph = graph;
        this.graphPath = graphPath;
        this.graphFactory = graphFactory;
    }

    public static RecycleSingleGraphProvider createGraphProvider(String graphPath, CloverGraphFactory graphFactory) throws DataMapperCreationException
    {
        // The graph is built eagerly, so a bad path fails here and not on the first take.
        return new RecycleSingleGraphProvider(graphFactory.createTransformationGraph(graphPath), graphPath, graphFactory);
    }

    /**
     * For a graph read from a stream: it cannot be built again once invalidated.
     */
    public static RecycleSingleGraphProvider createGraphProvider(TransformationGraph graph)
    {
        return new RecycleSingleGraphProvider(graph, null, null);
    }

    @Override
    public TransformationGraph takeGraph()
    {
        // An interrupt does not end the wait; the taker waits until the graph is handed back.
        available.acquireUninterruptibly();
        try
        {
            // The graph is null only after invalidation, so it is rebuilt lazily here.
            if (graph == null)
            {
                if (graphFactory == null)
                {
                    throw new IllegalStateException("The graph was invalidated and cannot be built again");
                }
                graph = graphFactory.createTransformationGraph(graphPath);
            }
            graph.preExecute();
            return graph;
        }
        catch (DataMapperCreationException | RuntimeException e)
        {
            // The permit is handed back on failure, or every later taker would block forever. If a
            // rebuild fails, the graph stays null and the next take tries again.
            available.release();
            // The checked creation exception is wrapped, since takeGraph declares none.
            throw e instanceof RuntimeException ? (RuntimeException) e : new RuntimeException(e);
        }
    }

    @Override
    public void releaseGraph(TransformationGraph graph)
    {
        // postExecute must run before the permit is released, so the next taker never sees the
        // graph mid-reset.
        graph.postExecute();
        available.release();
    }

    @Override
    public void invalidateObject(TransformationGraph graph)
    {
        // The permit is released last, after the field is cleared, so the next taker rebuilds.
        graph.free();
        this.graph = null;
        available.release();
    }
}
