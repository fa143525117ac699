/*
 * Carries out Mule's transactional queue operations on Hazelcast transactional queues, all taken
 * from one transaction context. Each call maps the store's name to the cluster queue name through
 * the resolver, fetches that queue from the context, and wraps it so values are serialized with
 * the given serializer. Nothing is cached; the wrapper is rebuilt on every call. All timeouts are
 * in milliseconds.
 */
package com.garletia.mule.cluster.hazelcast.vm;

import com.hazelcast.core.TransactionalQueue;
import com.hazelcast.transaction.TransactionContext;
import com.garletia.mule.cluster.hazelcast.serialization.SerializationSaavyTransactionalQueue;

import java.io.Serializable;
import java.util.concurrent.TimeUnit;

import org.mule.api.serialization.ObjectSerializer;
import org.mule.util.queue.QueueStore;
import org.mule.util.queue.QueueTransactionContext;

/**
 * {@link org.mule.util.queue.QueueTransactionContext} implementation for hazelcast transaction context
 */
public class HazelcastQueueTransactionContext implements QueueTransactionContext
{

    /**
     * Untake waits up to 10000 ms for room; if the item still does not fit, an exception is
     * thrown.
     */
    public static final int LONG_TIMEOUT = 10000;
    /**
     * The wait for each poll in clear; clear stops after the first poll that gets nothing within
     * 10 ms.
     */
    public static final int SHORT_TIMEOUT = 10;

    private final TransactionContext transactionContext;
    private final ClusterQueueNameResolver clusterQueueNameResolver;
    private final ObjectSerializer objectSerializer;


    public HazelcastQueueTransactionContext(TransactionContext transactionContext, ClusterQueueNameResolver clusterQueueNameResolver, ObjectSerializer objectSerializer)
    {
        this.transactionContext = transactionContext;
        this.clusterQueueNameResolver = clusterQueueNameResolver;
        this.objectSerializer = objectSerializer;
    }

    @Override
    public boolean offer(QueueStore queue, Serializable item, long offerTimeout) throws InterruptedException
    {
        return getClusterQueue(queue).offer(item, offerTimeout, TimeUnit.MILLISECONDS);
    }

    @Override
    public void untake(QueueStore queue, Serializable item) throws InterruptedException
    {
        // The item goes back through offer, so it joins the tail of the queue inside the
        // transaction.
        if (!getClusterQueue(queue).offer(item, LONG_TIMEOUT, TimeUnit.MILLISECONDS))
        {
            throw new IllegalStateException("Could not return item to queue " + queue.getName());
        }
    }

    /**
     * Empties the queue by polling inside the transaction until a poll returns null, so the
     * removals belong to the transaction and are undone if it rolls back.
     */
    @Override
    public void clear(QueueStore queue) throws InterruptedException
    {
        while (getClusterQueue(queue).poll(SHORT_TIMEOUT, TimeUnit.MILLISECONDS) != null) ;
    }

    @Override
    public Serializable poll(QueueStore queue, long pollTimeout) throws InterruptedException
    {
        return (Serializable) getClusterQueue(queue).poll(pollTimeout, TimeUnit.MILLISECONDS);
    }

    @Override
    public Serializable peek(QueueStore queue) throws InterruptedException
    {
        return (Serializable) getClusterQueue(queue).peek();
    }

    @Override
    public int size(QueueStore queue)
    {
        return getClusterQueue(queue).size();
    }

    private TransactionalQueue<Object> getClusterQueue(QueueStore queue)
    {
        // The store must carry the plain Mule name, because the resolver adds the cluster and app
        // prefix here.
        TransactionalQueue<Object> transactionalQueue = this.transactionContext.getQueue(clusterQueueNameResolver.resolveQueueName(queue.getName()));
        return new SerializationSaavyTransactionalQueue<>(transactionalQueue, objectSerializer);
    }
}
