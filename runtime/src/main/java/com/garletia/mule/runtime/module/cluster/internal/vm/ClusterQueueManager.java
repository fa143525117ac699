/*
 * Supplies VM queues backed by Hazelcast distributed queues, so the nodes of the cluster work on
 * shared queue contents. Queue stores are built through the inherited createQueueStore hook. Each
 * store wraps the Hazelcast queue found under a name prefixed with the cluster id and the
 * application id. Sessions from getQueueSession use this same manager to resolve those names.
 * Outside client mode, the queue's Hazelcast config gets its capacity, and a backup count if
 * configureQueueBackups ran first, before the queue is fetched.
 */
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

public class ClusterQueueManager extends AbstractQueueManager implements ClusterQueueNameResolver {

  private static final Logger LOGGER = LoggerFactory.getLogger(ClusterQueueManager.class);
  public static final String QUEUE_LABEL = "-queue-";
  private final HazelcastClusterManager hazelcastManager;
  /**
   * Stays null until configureQueueBackups sets it outside client mode; while null,
   * createQueueStore leaves Hazelcast's backup count as configured.
   */
  private Integer numberOfBackups;

  public ClusterQueueManager(HazelcastClusterManager hazelcastManager) {
    this.hazelcastManager = hazelcastManager;
  }

  @Override
  public QueueSession getQueueSession() {
    // The manager is passed both as queue provider and as name resolver, so transactional
    // operations resolve the same cluster-wide names that createQueueStore used.
    return new ClusterQueueSession(hazelcastManager.getHazelcastInstance(), this, this, getObjectSerializer(),
                                   getDeploymentLifecycleState());
  }

  @Override
  public void start() throws MuleException {
    // no-op
  }

  @Override
  public void stop() throws MuleException {
    // no-op
  }

  @Override
  protected QueueStore createQueueStore(String queueName, QueueConfiguration config) {
    // Example: cluster id "c1" and application id "app" turn queue "orders" into
    // "c1_app-queue-orders".
    String encodedQueueName = resolveQueueName(queueName);
    // In client mode no queue config is touched here, so the server's settings apply.
    if (!hazelcastManager.isClientModeEnabled()) {
      QueueConfig queueConfig = hazelcastManager.getHazelcastInstance().getConfig().getQueueConfig(encodedQueueName);
      // The Mule queue capacity becomes the Hazelcast max size for this encoded name.
      queueConfig.setMaxSize(config.getCapacity());
      if (numberOfBackups != null) {
        queueConfig.setBackupCount(numberOfBackups);
      }
    }
    // The store keeps the plain name while the Hazelcast queue is looked up by the encoded one;
    // HazelcastQueueTransactionContext encodes store names again with resolveQueueName to reach
    // the same queue.
    return new ClusterQueueStore(queueName, config,
                                 hazelcastManager.getHazelcastInstance().getQueue(encodedQueueName), getObjectSerializer());
  }

  @Override
  public void initialise() throws InitialisationException {
    // no-op: nothing to do at the moment
  }

  @Override
  protected void doDispose() {}

  @Override
  public RecoverableQueueStore getRecoveryQueue(String s) {
    // Throws for every name, so no recovery store is ever returned.
    throw new NotImplementedException("Recovery queues are not available for cluster nor required");
  }

  // left package protected. Used by SwitchingClusterQueueManager
  void configureQueueBackups(int numberOfBackups) {
    if (!hazelcastManager.isClientModeEnabled()) {
      // Set on each queue's own config when its store is created, next to its max size
      this.numberOfBackups = numberOfBackups;
    } else {
      LOGGER.debug("The client queue number of backups will be ignored. Server configuration will be honoured");
    }
  }

  @Override
  public String resolveQueueName(String queueName) {
    // Cluster id and application id, joined by an underscore, take the place of the application id
    // in the static form below.
    return resolveQueueName(hazelcastManager.getClusterId() + "_" + getMuleConfiguration().getId(), queueName);
  }

  public static String getQueuePrefix(MuleConfiguration muleConfiguration) {
    return getQueuePrefix(muleConfiguration.getId());
  }

  public static String getQueuePrefix(String appId) {
    return appId + QUEUE_LABEL;
  }

  /**
   * resolveQueueName("c1_app", "orders") yields "c1_app-queue-orders", built from the prefix
   * "c1_app-queue-".
   */
  public static String resolveQueueName(String appId, String queueName) {
    return getQueuePrefix(appId) + queueName;
  }
}
