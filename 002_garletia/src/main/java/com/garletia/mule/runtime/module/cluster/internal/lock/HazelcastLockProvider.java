/*
 * Hands out cluster-wide locks backed by a Hazelcast IMap. All locks for one cluster id and
 * application share a single map, named from the normalized "clusterId_appName" plus "_locks_map".
 * Each lock's key is that same normalized prefix joined to the raw lock id with an underscore, so
 * for cluster c1, app a and lock x, with normalization leaving them unchanged, the map is
 * c1_a_locks_map and the key is c1_a_x.
 */
package com.garletia.mule.runtime.module.cluster.internal.lock;

import com.hazelcast.core.HazelcastException;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.map.IMap;
import com.hazelcast.splitbrainprotection.SplitBrainProtectionException;
import com.garletia.mule.runtime.module.cluster.api.exception.ClusterQuorumException;
import com.garletia.mule.runtime.module.cluster.api.exception.ClusterRuntimeException;
import com.garletia.mule.runtime.module.cluster.internal.persistence.MapNameNormalizer;

import java.util.concurrent.locks.Lock;

import org.mule.runtime.api.lock.LockProvider;

public class HazelcastLockProvider implements LockProvider {

  private final String clusterId;
  private HazelcastInstance hazelcastInstance;
  private String appName;
  private static final String LOCKS_MAP_SUFFIX = "_locks_map";
  private static final String EXCEPTION_MESSAGE_FORMAT = "Error while creating a lock with id '%s'";

  public HazelcastLockProvider(String clusterId, HazelcastInstance hazelcastInstance, String appName) {
    this.clusterId = clusterId;
    this.hazelcastInstance = hazelcastInstance;
    this.appName = appName;
  }

  @Override
  public Lock createLock(String lockId) {
    try {
      IMap<String, String> locksMap = hazelcastInstance.getMap(getNormalizedMapName(clusterId + "_" + appName) + LOCKS_MAP_SUFFIX);
      return new HazelcastLock(locksMap, getNormalizedMapName(clusterId + "_" + appName) + "_" + lockId);
    } catch (SplitBrainProtectionException qe) {
      throw new ClusterQuorumException(String.format(EXCEPTION_MESSAGE_FORMAT, lockId), qe);
    } catch (HazelcastException he) {
      throw new ClusterRuntimeException(String.format(EXCEPTION_MESSAGE_FORMAT, lockId), he);
    }
  }

  private String getNormalizedMapName(String mapName) {
    return MapNameNormalizer.normalize(mapName);
  }
}
