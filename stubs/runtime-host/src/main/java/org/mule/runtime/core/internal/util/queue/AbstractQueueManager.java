// Stand-in for the runtime host's base of queue managers: keeps queue settings and one store per queue name,
// and reads the serializer and configuration from the app's context unless they were set on it.
package org.mule.runtime.core.internal.util.queue;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.mule.runtime.api.lifecycle.Disposable;
import org.mule.runtime.api.lifecycle.Initialisable;
import org.mule.runtime.api.queue.QueueConfiguration;
import org.mule.runtime.api.queue.QueueManager;
import org.mule.runtime.api.serialization.ObjectSerializer;
import org.mule.runtime.core.api.MuleContext;
import org.mule.runtime.core.api.config.MuleConfiguration;
import org.mule.runtime.core.api.context.MuleContextAware;
import org.mule.runtime.core.api.lifecycle.LifecycleState;
import org.mule.runtime.core.api.util.queue.DefaultQueueConfiguration;

public abstract class AbstractQueueManager implements QueueManager, QueueProvider, Initialisable, Disposable, MuleContextAware {

  private final Map<String, QueueStore> queues = new ConcurrentHashMap<>();
  private final Map<String, QueueConfiguration> queueConfigurations = new ConcurrentHashMap<>();
  private QueueConfiguration defaultQueueConfiguration = new DefaultQueueConfiguration();
  private MuleContext muleContext;
  private ObjectSerializer objectSerializer;
  private MuleConfiguration muleConfiguration;
  private final LifecycleState deploymentLifecycleState = new LifecycleState() {

    @Override
    public boolean isStarted() {
      return true;
    }

    @Override
    public boolean isStopped() {
      return false;
    }
  };

  @Override
  public void setMuleContext(MuleContext muleContext) {
    this.muleContext = muleContext;
  }

  public void setObjectSerializer(ObjectSerializer objectSerializer) {
    this.objectSerializer = objectSerializer;
  }

  public void setMuleConfiguration(MuleConfiguration muleConfiguration) {
    this.muleConfiguration = muleConfiguration;
  }

  public void setDefaultQueueConfiguration(QueueConfiguration config) {
    this.defaultQueueConfiguration = config;
  }

  public void setQueueConfiguration(String queueName, QueueConfiguration config) {
    queueConfigurations.put(queueName, config);
  }

  public QueueConfiguration getQueueConfiguration(String queueName) {
    return queueConfigurations.getOrDefault(queueName, defaultQueueConfiguration);
  }

  @Override
  public QueueStore getQueue(String name) {
    return queues.computeIfAbsent(name, n -> createQueueStore(n, getQueueConfiguration(n)));
  }

  protected abstract QueueStore createQueueStore(String queueName, QueueConfiguration config);

  protected abstract void doDispose();

  protected ObjectSerializer getObjectSerializer() {
    return objectSerializer != null ? objectSerializer : muleContext.getObjectSerializer();
  }

  protected MuleConfiguration getMuleConfiguration() {
    return muleConfiguration != null ? muleConfiguration : muleContext.getConfiguration();
  }

  protected LifecycleState getDeploymentLifecycleState() {
    return deploymentLifecycleState;
  }

  @Override
  public void dispose() {
    queues.values().forEach(QueueStore::close);
    queues.clear();
    doDispose();
  }
}
