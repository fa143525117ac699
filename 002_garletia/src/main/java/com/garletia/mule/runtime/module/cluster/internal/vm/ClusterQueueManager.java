package com.garletia.mule.runtime.module.cluster.internal.vm;

import com.hazelcast.config.QueueConfig;
import com.garletia.mule.runtime.module.cluster.internal.HazelcastClusterManager;

import org.apache.commons.lang3.NotImplementedException;
import org.mule.runtime.api.exception.MuleException;
import org.mule.runtime.api.lifecycle.InitialisationException;
import org.mule.runtime.api.queue.QueueConfiguration;
import org.mule.runtime.api.queue.QueueSession;
import org.mule.runtime.core.api.config.MuleConfiguration;
import org.mule.runtime.core.internal.util.queue.AbstractQueueManager;
import org.mule.runtime.core.internal.util.queue.QueueStore;
import org.mule.runtime.core.internal.util.queue.RecoverableQueueStore;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A Mule queue manager implementation that uses Hazelcast as a distributed queuing mechanism.
 */
public class ClusterQueueManager extends AbstractQueueManager implements ClusterQueueNameResolver {

  private static final Logger LOGGER = LoggerFactory.getLogger(ClusterQueueManager.class);
  public static final String QUEUE_LABEL = "-queue-";
  private final HazelcastClusterManager hazelcastManager;
  private Integer numberOfBackups;

  public ClusterQueueManager(HazelcastClusterManager hazelcastManager) {
    this.hazelcastManager = hazelcastManager;
  }

  @Override
  public QueueSession getQueueSession() {
    return new ClusterQueueSession(hazelcastManager.getHazelcastInstance(), this, this,
                                   getObjectSerializer(),
                                   getDeploymentLifecycleState());
  }

  @Override
  public void start() throws MuleException {
    // do nothing
  }

  @Override
  public void stop() throws MuleException {
    // do nothing
  }

  @Override
  protected QueueStore createQueueStore(String name, QueueConfiguration config) {
    // The Hazelcast name is scoped by cluster id and application id, while the store keeps the
    // plain Mule name.
    String cName = resolveQueueName(name);
    // Capacity is applied only on a member; in client mode the server's queue config governs.
    if (!hazelcastManager.isClientModeEnabled()) {
      QueueConfig queueConfig = hazelcastManager.getHazelcastInstance().getConfig().getQueueConfig(cName);
      queueConfig.setMaxSize(config.getCapacity());
      if (numberOfBackups != null) {
        queueConfig.setBackupCount(numberOfBackups);
      }
    }

    return new ClusterQueueStore(name, config, hazelcastManager.getHazelcastInstance().getQueue(cName),
                                 getObjectSerializer());

  }

  @Override
  public void initialise() throws InitialisationException {
    // do nothing

  }

  @Override
  protected void doDispose() {
    // do nothing
  }

  @Override
  public RecoverableQueueStore getRecoveryQueue(String queueName) {
    // Queues live in Hazelcast rather than local files, so no recovery store is offered.
    throw new NotImplementedException("Recovery queues are not available for cluster nor required");
  }

  /**
   * Configures the number of backups that each queue's own Hazelcast config gets when its store is created. Ignored in
   * client mode, where the server configuration applies.
   *
   * @param numberOfBackups The number of backups that each distributed queue will use.
   */
  void configureQueueBackups(int numberOfBackups) {
    // A wildcard config would be shared by the queues, and so would their max size.
    if (!hazelcastManager.isClientModeEnabled()) {
      this.numberOfBackups = numberOfBackups;
    } else {
      LOGGER.debug("The client queue number of backups will be ignored. Server configuration will be honoured");
    }
  }

  /**
   * Resolves how a Mule queue name maps to a Hazelcast distributed queue name, scoped by cluster id and application id.
   *
   * @param name The Mule queue name.
   * @return The name to use to reference the queue within Hazelcast
   */
  @Override
  public String resolveQueueName(String name) {
    // Example: cluster "c1" and app "app" map queue "q" to "c1_app-queue-q".
    return resolveQueueName(hazelcastManager.getClusterId() + "_" + getMuleConfiguration().getId(), name);
  }

  public static String getQueuePrefix(MuleConfiguration muleConfiguration) {
    return getQueuePrefix(muleConfiguration.getId());
  }

  public static String getQueuePrefix(String appId) {
    return appId + QUEUE_LABEL;
  }

  public static String resolveQueueName(String appId, String key) {
    return getQueuePrefix(appId) + key;
  }

}
