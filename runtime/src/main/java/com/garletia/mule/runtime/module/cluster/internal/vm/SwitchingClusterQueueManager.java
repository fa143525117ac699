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
 * {@link QueueManager} implementation that delegates to the configured queue manager based on the
 * {@link ClusterConfigExtension#getClusterStoreProfile()} configuration value.
 * <p>
 * If the resolved {@link ClusterQueueConfiguration} uses distributed queues it will use the {@link ClusterQueueManager} as
 * delegate, effectively storing these queues on a distributed grid in the cluster.
 * <p>
 * Otherwise it will use the local queue manager, providing every application with its own private queue set.
 * <p>
 * The configured number of backups is automatically applied on the shared queue grid.
 */
public class SwitchingClusterQueueManager implements QueueManager, Lifecycle {

  private static final Logger LOGGER = LoggerFactory.getLogger(SwitchingClusterQueueManager.class);
  private final ClusterQueueManager clusterQueueManager;

  @Inject
  private MuleContext muleContext;
  @Inject
  @Named("_localQueueManager")
  private QueueManager localQueueManager;
  private final ClusterStoreProfile defaultClusterStoreProfile;

  private QueueManager resolvedQueueManager;

  /**
   * Creates an instance of this queue manager.
   *
   * @param clusterQueueManager a {@link ClusterQueueManager} instance
   * @param defaultClusterStoreProfile the default {@link ClusterStoreProfile} to use in case no other is defined as by
   *        {@link ClusterConfigExtension}
   */
  public SwitchingClusterQueueManager(ClusterQueueManager clusterQueueManager, ClusterStoreProfile defaultClusterStoreProfile) {
    this.clusterQueueManager = clusterQueueManager;
    this.defaultClusterStoreProfile = defaultClusterStoreProfile;
  }

  @Override
  public void initialise() throws InitialisationException {
    ClusterQueueConfiguration queueConfiguration = defaultClusterStoreProfile.getQueueConfiguration();
    ClusterConfigExtension clusterConfiguration =
        (ClusterConfigExtension) muleContext.getConfiguration().getExtension(ClusterConfigExtension.class);
    if (clusterConfiguration != null) {
      queueConfiguration = clusterConfiguration.getClusterStoreProfile().getQueueConfiguration();
    }
    if (queueConfiguration.useDistributedQueues()) {
      // The wrapper is set as resolved manager before the cluster manager is initialised, so all
      // later calls go through it.
      final QueueManagerWrapper wrapperManager = new QueueManagerWrapper();
      resolvedQueueManager = wrapperManager;
      wrapperManager.setQueueManager(clusterQueueManager);
      // Backups are configured after initialisation, and only when queues are distributed; the
      // local manager ignores the backup count.
      LifecycleUtils.initialiseIfNeeded(clusterQueueManager, true, muleContext);
      clusterQueueManager.configureQueueBackups(queueConfiguration.getNumberOfBackups());
    } else {
      // Local queues give each application its own private set and no cluster replication.
      resolvedQueueManager = localQueueManager;
    }
  }

  @Override
  public QueueSession getQueueSession() {
    // Every call delegates to the manager chosen in initialise, so calling any of them before
    // initialise fails on a null delegate.
    return resolvedQueueManager.getQueueSession();
  }

  @Override
  public void setDefaultQueueConfiguration(QueueConfiguration config) {
    resolvedQueueManager.setDefaultQueueConfiguration(config);
  }

  @Override
  public void setQueueConfiguration(String queueName, QueueConfiguration config) {
    resolvedQueueManager.setQueueConfiguration(queueName, config);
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
    // Only the chosen delegate is disposed; the unused one is left alone.
    LifecycleUtils.disposeIfNeeded(resolvedQueueManager, LOGGER);
  }
}
