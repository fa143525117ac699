package com.garletia.mule.datamapper.clover.impl.graphprovider;

import com.garletia.mule.module.datamapper.api.GraphProvider;

import org.aldetec.graph.TransformationGraph;
import org.apache.commons.pool.impl.GenericObjectPool;

/**
 * Hands out graphs from a pool, so concurrent runs each get their own graph instance; the pool grows as
 * needed.
 */
public class PoolGraphProvider implements GraphProvider<TransformationGraph>
{
    private final GenericObjectPool pool;

    private PoolGraphProvider(GenericObjectPool pool)
    {
        this.pool = pool;
    }

    public static PoolGraphProvider createGraphProvider(CloverGraphPoolFactory graphPoolFactory)
    {
        // Zero here means the first borrow builds the first graph.
        return createGraphProvider(graphPoolFactory, 0);
    }

    /**
     * Builds the first initialPoolSize graphs up front.
     */
    public static PoolGraphProvider createGraphProvider(CloverGraphPoolFactory graphPoolFactory, int initialPoolSize)
    {
        GenericObjectPool pool = new GenericObjectPool(graphPoolFactory);
        // Negative limits mean no cap, so a borrow never waits for a return; it makes a new graph
        // instead.
        pool.setMaxActive(-1);
        pool.setMaxIdle(-1);
        // Every borrow runs validateObject, so a graph that is not initialised and checked is
        // never handed out.
        pool.setTestOnBorrow(true);
        try
        {
            // A zero or negative initialPoolSize adds nothing.
            for (int i = 0; i < initialPoolSize; i++)
            {
                pool.addObject();
            }
        }
        catch (Exception e)
        {
            // Checked pool exceptions are wrapped so that callers only see unchecked ones.
            throw new RuntimeException("Cannot fill the graph pool", e);
        }
        return new PoolGraphProvider(pool);
    }

    @Override
    public TransformationGraph takeGraph()
    {
        try
        {
            // The pool runs activateObject (preExecute) before handing the graph out.
            return (TransformationGraph) pool.borrowObject();
        }
        catch (Exception e)
        {
            throw new RuntimeException("Cannot take a graph from the pool", e);
        }
    }

    @Override
    public void releaseGraph(TransformationGraph graph)
    {
        try
        {
            // The pool runs passivateObject (postExecute) before the graph is idle again.
            pool.returnObject(graph);
        }
        catch (Exception e)
        {
            throw new RuntimeException("Cannot return a graph to the pool", e);
        }
    }

    @Override
    public void invalidateObject(TransformationGraph graph)
    {
        try
        {
            // The graph is freed through destroyObject and never goes back to the idle set.
            pool.invalidateObject(graph);
        }
        catch (Exception e)
        {
            throw new RuntimeException("Cannot invalidate a pooled graph", e);
        }
    }

    public int getIdleCount()
    {
        return pool.getNumIdle();
    }
}
