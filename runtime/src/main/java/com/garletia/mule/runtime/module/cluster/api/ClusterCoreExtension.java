package com.garletia.mule.runtime.module.cluster.api;

import com.garletia.mule.runtime.module.cluster.api.notification.ClusterMembershipListener;
import com.garletia.mule.runtime.module.cluster.api.notification.PrimaryClusterNodeListener;

import org.mule.api.annotation.NoImplement;
import org.mule.runtime.api.exception.MuleRuntimeException;
import org.mule.runtime.container.api.MuleCoreExtension;
import org.mule.runtime.module.deployment.api.ArtifactDeploymentListener;

/**
 * {@link MuleCoreExtension} that provides clustering support.
 */
@NoImplement
public interface ClusterCoreExtension extends MuleCoreExtension, ArtifactDeploymentListener {

  /**
   * Registers a listener to be called once the cluster node Id has been elected to be the primary node
   * within the cluster
   *
   * @param listener the registering listener
   */
  void registerPrimaryNodeListener(PrimaryClusterNodeListener listener);

  /**
   * Registers a listener to be called once membership of a node changes on the cluster
   *
   * @param listener the registering listener
   * @return {@link String} id for the registered listener
   */
  String registerClusterMembershipListener(ClusterMembershipListener listener);

  /**
   * Unregisters a listener using an id retrieved from registering it
   *
   * @param listenerId {@link String} id for the registered listener
   * @return {@link Boolean#TRUE} if there was a listener registered with that id, false otherwise
   */
  boolean unregisterClusterMembershipListener(String listenerId);

  /**
   * @return retrieves the {@link ClusteringTicket} for the current configuration if any
   * @throws MuleRuntimeException in case of failure to access distributed storage
   */
  ClusteringTicket getClusteringTicket() throws MuleRuntimeException;

  /**
   * Establishes a {@link ClusteringTicket} as current configuration. The updated configuration can then be retrieved by
   * invoking {@link #getClusteringTicket()}
   *
   * @param clusteringTicket - new cluster configuration
   * @throws MuleRuntimeException in case of failure to access distributed storage
   */
  void putClusteringTicket(ClusteringTicket clusteringTicket) throws MuleRuntimeException;

  /**
   * Verifies if the cluster is currently enabled or not
   *
   * @return {@link Boolean#TRUE} if the container is running on cluster mode, false otherwise
   */
  boolean isClusterEnabled();

  /**
   * Removes the current {@link ClusteringTicket}
   *
   * @throws MuleRuntimeException in case of failure to access distributed storage
   */
  void removeClusteringTicket() throws MuleRuntimeException;

  /**
   * @return general information about the current cluster member
   */
  ClusterMemberInfo getClusterMemberInfo();

  /**
   * @return the {@link ClusterManager} created by this extension
   */
  ClusterManager getClusterManager();

}
