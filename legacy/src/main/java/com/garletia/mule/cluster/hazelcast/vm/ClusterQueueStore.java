/*
 * Gives Mule non-transactional access to one Hazelcast distributed queue. The inherited support
 * methods serialize items on the way in and deserialize them on the way out, so the Hazelcast
 * queue holds serialized forms. Capacity is reported from the Mule queue configuration, and the
 * store reports itself as not persistent.
 */
package com.garletia.mule.cluster.hazelcast.vm;

import com.hazelcast.core.IQueue;
import com.garletia.mule.cluster.hazelcast.serialization.SerializationSaavyQueueSupport;

import java.io.Serializable;
import java.util.concurrent.TimeUnit;

import org.mule.api.MuleException;
import org.mule.api.lifecycle.Startable;
import org.mule.api.lifecycle.Stoppable;
import org.mule.api.serialization.ObjectSerializer;
import org.mule.util.queue.QueueConfiguration;
import org.mule.util.queue.QueueStore;

/**
 * {@link QueueStore} for cluster operation
 */
public class ClusterQueueStore extends SerializationSaavyQueueSupport implements QueueStore, Startable, Stoppable
{

    /**
     * The plain Mule queue name, not the encoded cluster name; transactional access resolves it
     * again.
     */
    private final String name;
    private final QueueConfiguration config;
    private final IQueue<Object> queue;

    public ClusterQueueStore(String name, QueueConfiguration config, IQueue<Object> queue, ObjectSerializer objectSerializer)
    {
        super(objectSerializer);
        this.config = config;
        this.name = name;
        this.queue = queue;
    }


    @Override
    public String getName()
    {
        return name;
    }

    @Override
    public void putNow(Serializable o) throws InterruptedException
    {
        queue.put(serialize(o));
    }

    @Override
    public boolean offer(Serializable o, int room, long timeout) throws InterruptedException
    {
        // The room argument is not used; the Hazelcast queue's own bound decides, and false comes
        // back if no space opens within timeout milliseconds.
        return queue.offer(serialize(o), timeout, TimeUnit.MILLISECONDS);
    }


    @Override
    public Serializable poll(long timeout) throws InterruptedException
    {
        // The Hazelcast poll yields null when nothing arrives within timeout milliseconds, and
        // that null is passed on to deserialize.
        return (Serializable) deserialize((Serializable) queue.poll(timeout, TimeUnit.MILLISECONDS));
    }

    @Override
    public Serializable peek() throws InterruptedException
    {
        return (Serializable) deserialize((Serializable) queue.peek());
    }

    @Override
    public void untake(Serializable item) throws InterruptedException
    {
        // put appends at the tail, so a returned item goes behind any others that are waiting, and
        // put blocks while the queue is full.
        queue.put(serialize(item));

    }

    @Override
    public int getSize()
    {
        return queue.size();
    }

    @Override
    public void clear() throws InterruptedException
    {
        queue.clear();
    }

    @Override
    public void dispose()
    {
        // destroy removes the distributed queue for the whole cluster, not just this store's
        // handle on it.
        queue.destroy();
    }

    @Override
    public int getCapacity()
    {
        return config.getCapacity();
    }

    @Override
    public void close()
    {

    }

    @Override
    public boolean isPersistent()
    {
        return false;
    }

    @Override
    public void start() throws MuleException {

    }

    @Override
    public void stop() throws MuleException {

    }
}
