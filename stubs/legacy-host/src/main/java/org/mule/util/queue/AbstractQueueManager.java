// Stand-in for the older-generation host's org.mule.util.queue.AbstractQueueManager: called members only.
package org.mule.util.queue;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import org.mule.api.MuleContext;
import org.mule.api.context.MuleContextAware;
import org.mule.api.lifecycle.Disposable;
import org.mule.api.lifecycle.Initialisable;
import org.mule.api.lifecycle.Startable;
import org.mule.api.lifecycle.Stoppable;

/** Keeps one queue store per name, made on first use with the configuration set for that name (default: no limit, transient). */
public abstract class AbstractQueueManager implements QueueProvider, MuleContextAware, Initialisable, Startable, Stoppable, Disposable {
    private final Map<String, QueueStore> queues = new ConcurrentHashMap<>();
    private final Map<String, QueueConfiguration> configurations = new ConcurrentHashMap<>();
    private QueueConfiguration defaultQueueConfiguration = new QueueConfiguration(0, false);
    private MuleContext muleContext;
    public void setMuleContext(MuleContext muleContext) { this.muleContext = muleContext; }
    public MuleContext getMuleContext() { return muleContext; }
    public void setDefaultQueueConfiguration(QueueConfiguration config) { this.defaultQueueConfiguration = config; }
    public void setQueueConfiguration(String queueName, QueueConfiguration config) { configurations.put(queueName, config); }
    public QueueStore getQueue(String name) {
        return queues.computeIfAbsent(name, n -> createQueueStore(n, configurations.getOrDefault(n, defaultQueueConfiguration)));
    }
    public abstract QueueSession getQueueSession();
    protected abstract QueueStore createQueueStore(String queueName, QueueConfiguration config);
    protected abstract void doDispose();
    public void dispose() {
        for (QueueStore q : queues.values()) q.close();
        queues.clear();
        doDispose();
    }
}
