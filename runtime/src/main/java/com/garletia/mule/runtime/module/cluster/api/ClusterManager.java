package com.garletia.mule.runtime.module.cluster.api;

import com.garletia.mule.runtime.module.cluster.api.map.ClusterMap;
import com.garletia.mule.runtime.module.cluster.api.notification.PrimaryClusterNodeListener;

import java.net.InetSocketAddress;

import org.mule.api.annotation.NoImplement;

/**
 * Cluster management facade for the Mule instance.</p>
 * <p/>
 * Gathers information about the current instance and current cluster.
 */
@NoImplement
public interface ClusterManager extends PrimaryClusterNodeListener {

  /**
   * Registry key for the manager; renaming it breaks lookups by this id.
   */
  String CLUSTER_MANAGER_ID = "_muleClusterManager";

  /**
   * Checks whether the current node is the primary polling instance of the cluster.
   * <p/>
   * Event sources which can be load balanced across a cluster are meant to start only if the current node is the primary polling
   * instance.
   *
   * @return {@link Boolean#TRUE} if the current node is the primary polling instance of the cluster, and {@link Boolean#FALSE}
   *         otherwise
   */
  boolean isPrimaryPollingInstance();

  /**
   * Notifies whether the current node is or not the primary polling instance of the cluster. A single node instance is
   * automatically the polling node.
   * <p/>
   * Event sources which can be load balanced across a cluster are meant to start only if the current node is the primary polling
   * instance.
   *
   * @param isPrimary whether the current node is the primary node or not.
   */
  void setAsPollingNode(boolean isPrimary);

  /**
   * Retrieves the {@link ClusterLocker} associated to this cluster manager that handles cluster lock release notifications some
   * async thread
   *
   * @return {@link ClusterLocker} associated to this cluster manager
   */
  ClusterLocker getPrimaryNodePollingThread();

  /**
   * Logical or partial shutdown of the node to be used during a safe termination procedure. Logical shutdown on a cluster
   * instance has a partial behavior, disabling the connector and polling from joining the cluster and logically unlocking poll
   * requests that this instance owns.
   */
  void terminate();

  /**
   * Shutsdown all connectors and releases locks acquired in Thread Safe mechanism
   */
  void shutdown();

  /**
   * Gets the current number of instances that share this cluster.
   *
   * @return the cluster size, or 1 if the current instance is not in a cluster.
   */
  int size();

  /**
   * Gets the current node id.
   *
   * @return the current node id.
   */
  String getClusterNodeId();

  /**
   * @return the unique identifier for the cluster the current instance is a member of
   */
  String getClusterId();

  /**
   * @return the socket address of the current node.
   */
  InetSocketAddress getSocketAddress();

  /**
   * Defines the intended usage of the creating cluster member.
   *
   * @return a {@link Boolean} value indicating if whether this node wants to enable client mode. Defaults to false.
   */
  default boolean isClientModeEnabled() {
    // Client mode stays off unless an implementation overrides this.
    return false;
  }

  /**
   * Queries an object-store by its name
   *
   * @param storeName id of store to search for
   * @return an {@link ClusterMap} under the given {@code storeName} if any
   */
  <K, V> ClusterMap<K, V> getMap(String storeName);
}
