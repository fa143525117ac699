/*
 * Creates HazelcastLock instances for one cluster and application pair. All locks of the pair
 * share one Hazelcast map, named after the normalized clusterId_appName plus "_locks_map". Each
 * lock's key is that normalized prefix joined to the caller's lockId. Hazelcast failures while
 * getting the map are rethrown as ClusterQuorumException for split-brain protection, or otherwise
 * as ClusterRuntimeException.
 */
package com.garletia.mule.runtime.module.cluster.internal.lock;

import static java.lang.String.format;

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

  private static final String LOCKS_MAP_SUFFIX = "_locks_map";
  private static final String EXCEPTION_MESSAGE_FORMAT = "Error while creating a lock with id '%s'";
  private final String clusterId;
  private HazelcastInstance hazelcastInstance;
  private String appName;


  public HazelcastLockProvider(String clusterId, HazelcastInstance hazelcastInstance, String appName) {
    this.clusterId = clusterId;
    this.hazelcastInstance = hazelcastInstance;
    this.appName = appName;
  }

  @Override
  public Lock createLock(String lockId) {
    try {
      // For example, clusterId c1, appName app and lockId job give map normalize("c1_app") +
      // "_locks_map" and key normalize("c1_app") + "_job".
      IMap locksMap = hazelcastInstance.getMap(getNormalizedMapName(clusterId + "_" + appName) + LOCKS_MAP_SUFFIX);
      return new HazelcastLock(locksMap, getNormalizedMapName(clusterId + "_" + appName) + "_" + lockId, hazelcastInstance);
    } catch (SplitBrainProtectionException qe) {
      throw new ClusterQuorumException(format(EXCEPTION_MESSAGE_FORMAT, lockId), qe);
    } catch (HazelcastException he) {
      throw new ClusterRuntimeException(format(EXCEPTION_MESSAGE_FORMAT, lockId), he);
    }
  }

  private String getNormalizedMapName(String mapName) {
    return MapNameNormalizer.normalize(mapName);
  }

}
