/*
 * Supplies Mule's queue manager for cluster mode, holding every queue as a Hazelcast distributed
 * queue. createQueueStore maps a Mule queue name to a cluster-wide name and wraps the Hazelcast
 * queue in a ClusterQueueStore. getQueueSession hands out sessions that reach the same queues
 * through Hazelcast transactions. This manager acts as both each session's queue provider and its
 * name resolver, so stores and sessions agree on naming. Its lifecycle methods do nothing.
 */
package com.garletia.mule.cluster.hazelcast.vm;

import com.garletia.mule.cluster.hazelcast.HazelcastManager;

import org.apache.commons.lang.NotImplementedException;
import org.mule.api.MuleContext;
import org.mule.api.MuleException;
import org.mule.api.lifecycle.InitialisationException;
import org.mule.util.queue.AbstractQueueManager;
import org.mule.util.queue.QueueConfiguration;
import org.mule.util.queue.QueueSession;
import org.mule.util.queue.QueueStore;
import org.mule.util.queue.RecoverableQueueStore;

/**
 * Cluster queue manager. Persistence is delegated to hazelcast
 */
public class ClusterQueueManager extends AbstractQueueManager implements ClusterQueueNameResolver
{

    public static final String QUEUE_LABEL = "-queue-";

    private final HazelcastManager hazelcastManager;


    public ClusterQueueManager(HazelcastManager hazelcastManager, MuleContext muleContext)
    {
        this.hazelcastManager = hazelcastManager;
        setMuleContext(muleContext);
    }

    @Override
    public QueueSession getQueueSession()
    {
        // Returns a new session on every call; sessions are not shared.
        return new ClusterQueueSession(hazelcastManager.getHazelcastInstance(), this, this, getMuleContext());
    }

    @Override
    public void start() throws MuleException {

    }

    @Override
    public void stop() throws MuleException {

    }

    @Override
    protected QueueStore createQueueStore(String queueName, QueueConfiguration config)
    {
        String encodedQueueName = resolveQueueName(queueName);
        if (!hazelcastManager.isClientModeEnabled())
        {
            // Capacity is written into the member's queue configuration before the queue is
            // fetched; in client mode no limit is set from here.
            hazelcastManager.getHazelcastInstance().getConfig().getQueueConfig(encodedQueueName).setMaxSize(config.getCapacity());
        }
        // The store keeps the plain name because transactional access resolves it again through
        // resolveQueueName; passing the encoded name would add the prefix twice.
        return new ClusterQueueStore(queueName, config, hazelcastManager.getHazelcastInstance().getQueue(encodedQueueName), getMuleContext().getObjectSerializer());
    }

    @Override
    protected void doDispose()
    {

    }

    /**
     * Recovery queues are not supported in cluster mode.
     *
     * @throws NotImplementedException always
     */
    @Override
    public RecoverableQueueStore getRecoveryQueue(String queueName)
    {
        throw new NotImplementedException("Recovery queues are not available for cluster nor required");
    }

    @Override
    public void initialise() throws InitialisationException
    {

    }

    @Override
    public String resolveQueueName(String queueName)
    {
        // For example, cluster id c1, app id orders-app and queue in give c1_orders-app-queue-in.
        return resolveQueueName(hazelcastManager.getClusterId() + "_" + getMuleContext().getConfiguration().getId(), queueName);
    }

    public static String getQueuePrefix(MuleContext muleContext)
    {
        // Uses the configuration id alone, without the cluster id that the instance
        // resolveQueueName adds.
        return getQueuePrefix(muleContext.getConfiguration().getId());
    }

    public static String getQueuePrefix(String appId)
    {
        return appId + QUEUE_LABEL;
    }

    public static String resolveQueueName(String appId, String queueName)
    {
        return getQueuePrefix(appId) + queueName;
    }
}
