/*
 * Decides during initialise whether Mule queues are served by the cluster queue manager or by the
 * injected local queue manager, and then forwards each QueueManager and lifecycle call to that
 * choice. The decision reads the application's cluster configuration extension when one exists and
 * falls back to the profile given to the constructor. resolvedQueueManager stays null until
 * initialise runs, so every other method needs initialise to have run first.
 */
package com.garletia.mule.runtime.module.cluster.internal.vm;

import com.garletia.mule.runtime.module.cluster.internal.config.ClusterConfigExtension;
import com.garletia.mule.runtime.module.cluster.internal.config.ClusterQueueConfiguration;
import com.garletia.mule.runtime.module.cluster.internal.config.ClusterStoreProfile;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.util.Optional;

import org.mule.runtime.api.exception.MuleException;
import org.mule.runtime.api.lifecycle.InitialisationException;
import org.mule.runtime.api.lifecycle.Lifecycle;
import org.mule.runtime.core.api.MuleContext;
import org.mule.runtime.core.api.lifecycle.LifecycleUtils;
import org.mule.runtime.core.api.util.queue.QueueConfiguration;
import org.mule.runtime.core.api.util.queue.QueueManager;
import org.mule.runtime.core.api.util.queue.QueueSession;
import org.mule.runtime.core.internal.util.queue.wrapper.QueueManagerWrapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Checks the flag for using cluster queues and decides if a queue manager that deals with them is used or the local queue
 * manager that doesn't know anything about a cluster.
 */
public class SwitchingClusterQueueManager implements QueueManager, Lifecycle {

  private static final Logger LOGGER = LoggerFactory.getLogger(SwitchingClusterQueueManager.class);

  private final ClusterQueueManager clusterQueueManager;
  private final ClusterStoreProfile defaultClusterStoreProfile;

  @Inject
  private MuleContext muleContext;

  /**
   * Injected under a fixed name so it resolves to the node-local manager rather than to this
   * switching manager.
   */
  @Inject
  @Named("_localQueueManager")
  private QueueManager localQueueManager;


  /**
   * Set once by initialise; either a QueueManagerWrapper around the cluster manager or the local
   * manager itself.
   */
  private QueueManager resolvedQueueManager;

  public SwitchingClusterQueueManager(ClusterQueueManager clusterQueueManager,
                                      ClusterStoreProfile defaultClusterStoreProfile) {
    this.clusterQueueManager = clusterQueueManager;
    this.defaultClusterStoreProfile = defaultClusterStoreProfile;
  }

  @Override
  public void initialise() throws InitialisationException {
    // The constructor's profile is the default. An application-level ClusterConfigExtension, when
    // present, replaces its queue settings entirely.
    ClusterQueueConfiguration queueConfiguration = defaultClusterStoreProfile.getQueueConfiguration();
    final ClusterConfigExtension clusterConfiguration =
        muleContext.getConfiguration().getExtension(ClusterConfigExtension.class);
    if (clusterConfiguration != null) {
      queueConfiguration = clusterConfiguration.getClusterStoreProfile().getQueueConfiguration();
    }

    if (queueConfiguration.useDistributedQueues()) {
      // The cluster manager is wrapped, initialised only if it is not initialised already, and
      // then given the backup count, which ClusterQueueManager applies to each queue config it
      // creates afterwards and ignores in client mode.
      QueueManagerWrapper wrapperManager = new QueueManagerWrapper();
      resolvedQueueManager = wrapperManager;
      wrapperManager.setQueueManager(clusterQueueManager);
      LifecycleUtils.initialiseIfNeeded(clusterQueueManager, true, muleContext);
      clusterQueueManager.configureQueueBackups(queueConfiguration.getNumberOfBackups());
    } else {
      // In this case the cluster manager is neither initialised nor configured, and no cluster
      // queue is created through this manager.
      resolvedQueueManager = localQueueManager;
    }

  }

  @Override
  public QueueSession getQueueSession() {
    return resolvedQueueManager.getQueueSession();
  }

  @Override
  public void setDefaultQueueConfiguration(QueueConfiguration queueConfiguration) {
    resolvedQueueManager.setDefaultQueueConfiguration(queueConfiguration);
  }

  @Override
  public void setQueueConfiguration(String queueName, QueueConfiguration queueConfiguration) {
    resolvedQueueManager.setQueueConfiguration(queueName, queueConfiguration);
  }

  @Override
  public Optional<QueueConfiguration> getQueueConfiguration(String queueName) {
    return resolvedQueueManager.getQueueConfiguration(queueName);
  }

  @Override
  public void start() throws MuleException {
    resolvedQueueManager.start();
  }

  @Override
  public void stop() throws MuleException {
    resolvedQueueManager.stop();
  }

  @Override
  public void dispose() {
    // Only the resolved manager is disposed, and only if it is disposable. The manager that was
    // not chosen is left as it is.
    LifecycleUtils.disposeIfNeeded(resolvedQueueManager, LOGGER);
  }
}
