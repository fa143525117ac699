/*
 * Keeps a Mule object store's values in Hazelcast distributed maps: one default map for
 * unpartitioned calls, one map per named partition, and a registry map whose keys are the known
 * partition names. The serializer and Mule configuration must be injected before initialise, which
 * derives the application name and opens the default and registry maps. Values are wrapped as
 * serialized ClusterDistributedObject instances on store and unwrapped on retrieve, retrieveAll
 * and remove. Public operations turn Hazelcast split-brain protection failures into
 * ClusterQuorumException and other Hazelcast failures into ClusterRuntimeException. Once close or
 * dispose clears the running flag, store, remove and clear throw ObjectStoreNotAvailableException,
 * while contains, retrieve and the unpartitioned allKeys and retrieveAll return false, null or
 * empty.
 */
package com.garletia.mule.runtime.module.cluster.internal;

import com.hazelcast.core.HazelcastException;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.map.IMap;
import com.hazelcast.splitbrainprotection.SplitBrainProtectionException;
import com.garletia.mule.runtime.module.cluster.api.exception.ClusterQuorumException;
import com.garletia.mule.runtime.module.cluster.api.exception.ClusterRuntimeException;
import com.garletia.mule.runtime.module.cluster.internal.persistence.MapNameNormalizer;
import com.garletia.mule.runtime.module.cluster.internal.serialization.ClusterDistributedObject;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.mule.runtime.api.exception.MuleRuntimeException;
import org.mule.runtime.api.lifecycle.Disposable;
import org.mule.runtime.api.lifecycle.Initialisable;
import org.mule.runtime.api.lifecycle.InitialisationException;
import org.mule.runtime.api.serialization.ObjectSerializer;
import org.mule.runtime.api.store.ObjectAlreadyExistsException;
import org.mule.runtime.api.store.ObjectDoesNotExistException;
import org.mule.runtime.api.store.ObjectStoreException;
import org.mule.runtime.api.store.ObjectStoreNotAvailableException;
import org.mule.runtime.core.api.config.MuleConfiguration;
import org.mule.runtime.core.api.config.i18n.CoreMessages;
import org.mule.runtime.core.internal.store.AbstractPartitionableObjectStore;

/**
 * ObjectStore implementation using Hazelcast IMap as underlying mechanism.
 *
 */
public class HazelcastObjectStore<T extends Serializable> extends AbstractPartitionableObjectStore<T>
    implements Initialisable, Disposable {

  /**
   * Appended directly to the normalized application name, with no separator, to name the map used
   * by unpartitioned calls.
   */
  public static final String DEFAULT_PARTITION_NAME = "default";
  /**
   * Appended to the application name to name the registry map of partitions.
   */
  public static final String ALL_PARTITIONS_MAP_NAME = "_all_partitions";
  /**
   * Separates the normalized application name from the partition name in each partition map name.
   */
  public static final String PARTITION_MAP_NAME = "_partition_";

  protected HazelcastInstance instance;
  protected String appName;
  /**
   * Set true by the constructor and cleared by close; no method in this class sets it back to
   * true.
   */
  protected boolean running;
  /**
   * Default map for unpartitioned calls, assigned only by initialise and null until then.
   */
  private IMap<String, T> map;
  /**
   * Registry keyed by partition name; each value is a ClusterDistributedObject wrapping that
   * partition's Hazelcast map name, and the key set is what allPartitions reports.
   */
  private IMap<String, Object> partitionNameToDistributedMapName;

  @Inject
  @Named("_muleClusterManager")
  private HazelcastClusterManager hazelcastManager;
  private ObjectSerializer objectSerializer;
  private MuleConfiguration muleConfiguration;

  public HazelcastObjectStore(HazelcastInstance instance) {
    // Sets a JVM-wide system property on every construction so Hazelcast logs through SLF4J.
    System.setProperty("hazelcast.logging.type", "slf4j");
    this.instance = instance;
    this.running = true;
  }

  /**
   * Shared prefix of every partition map name for one application; partitionMapKey appends the
   * partition name to it.
   */
  public static String getObjectStorePrefix(String appName) {
    return MapNameNormalizer.normalize(appName) + PARTITION_MAP_NAME;
  }

  @Override
  public void open() throws ObjectStoreException {
    // nothing to do
  }

  @Override
  public void close() throws ObjectStoreException {
    this.running = false;
  }

  @Override
  public List<String> allKeys() throws ObjectStoreException {
    if (!running) {
      return Collections.emptyList();
    }
    try {
      return doAllKeys(map);
    } catch (SplitBrainProtectionException qe) {
      throw new ClusterQuorumException("Error on allKeys", qe);
    } catch (HazelcastException he) {
      throw new ClusterRuntimeException("Error on allKeys", he);
    }
  }

  @Override
  public Map<String, T> retrieveAll() throws ObjectStoreException {
    if (!running) {
      return Collections.emptyMap();
    }
    try {
      return doRetrieveAll(map);
    } catch (SplitBrainProtectionException qe) {
      throw new ClusterQuorumException("Error on retrieveAll", qe);
    } catch (HazelcastException he) {
      throw new ClusterRuntimeException("Error on retrieveAll", he);
    }
  }

  /**
   * Copies the key set into a new list.
   */
  private List<String> doAllKeys(IMap theMap) {
    return new ArrayList<>(theMap.keySet());
  }

  /**
   * Unwraps each value through deserialize and collects into a LinkedHashMap; the merge function
   * only runs if two entries share a key, which a map's entry set does not produce. The raw cast
   * is needed because the collector yields Serializable values.
   */
  private Map<String, T> doRetrieveAll(IMap<String, T> theMap) {
    return (Map) theMap
        .entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey, entry -> (Serializable) deserialize(entry.getValue()),
                                                      (u, v) -> {
                                                        throw new IllegalStateException(String.format("Duplicate key %s", u));
                                                      }, LinkedHashMap::new));
  }

  @Override
  public boolean contains(String key) throws ObjectStoreException {
    // No running check here; doContains answers false once the store is closed.
    try {
      return doContains(map, key);
    } catch (SplitBrainProtectionException qe) {
      throw new ClusterQuorumException("Error on contains", qe);
    } catch (HazelcastException he) {
      throw new ClusterRuntimeException("Error on contains", he);
    }
  }

  @Override
  public void clear() throws ObjectStoreException {
    try {
      doClear(map);
    } catch (SplitBrainProtectionException qe) {
      throw new ClusterQuorumException("Error on clear", qe);
    } catch (HazelcastException he) {
      throw new ClusterRuntimeException("Error on clear", he);
    }
  }

  /**
   * Shared by the default and partitioned paths, so the running check lives here rather than in
   * callers.
   */
  private boolean doContains(IMap<String, T> theMap, Serializable key) {
    if (!running) {
      return false;
    }
    return theMap.containsKey(key);
  }

  @Override
  public void store(String key, T value) throws ObjectStoreException {
    // Repeated in doStore because the partitioned store path reaches doStore without this method.
    checkRunning();
    try {
      doStore(map, key, value);
    } catch (SplitBrainProtectionException qe) {
      throw new ClusterQuorumException("Error on store", qe);
    } catch (HazelcastException he) {
      throw new ClusterRuntimeException("Error on store", he);
    }
  }

  private void doStore(final IMap<String, T> theMap, final String key, final T value) throws ObjectStoreException {
    checkRunning();

    ClusterDistributedObject<T> distributedObject;
    try {
      // Any serialization failure, checked or not, is reported as an ObjectStoreException.
      distributedObject = ClusterDistributedObject.createSerializedForValue(value, objectSerializer.getInternalProtocol());
    } catch (Exception se) {
      throw new ObjectStoreException(se);
    }

    // the map holds the serialized wrapper in place of the raw value
    if (theMap.putIfAbsent(key, (T) distributedObject) != null) {
      // putIfAbsent returns the existing value when the key is taken, so a store never overwrites;
      // the earlier value stays and the caller gets ObjectAlreadyExistsException.
      throw new ObjectAlreadyExistsException(CoreMessages.objectAlreadyExists(key));
    }
  }

  @Override
  public T retrieve(String key) throws ObjectStoreException {
    // A closed store answers null, whereas a missing key on a running store throws
    // ObjectDoesNotExistException from doRetrieve.
    if (!running) {
      return null;
    }
    try {
      return doRetrieve(map, key);
    } catch (SplitBrainProtectionException qe) {
      throw new ClusterQuorumException("Error on retrieve", qe);
    } catch (HazelcastException he) {
      throw new ClusterRuntimeException("Error on retrieve", he);
    }
  }

  private T doRetrieve(final IMap<String, T> theMap, final Serializable key) throws ObjectDoesNotExistException {
    if (!running) {
      return null;
    }
    T value = theMap.get(key);
    if (value == null) {
      throw new ObjectDoesNotExistException(CoreMessages.objectNotFound(key));
    }
    return deserialize(value);
  }

  /**
   * Only ClusterDistributedObject instances are unwrapped with the serializer's internal protocol;
   * any other value is returned unchanged.
   */
  private <E> E deserialize(E value) {
    if (value instanceof ClusterDistributedObject) {
      @SuppressWarnings("unchecked")
      ClusterDistributedObject<E> distributedObject = (ClusterDistributedObject<E>) value;
      return (E) distributedObject.deserialize(objectSerializer.getInternalProtocol()).getValue();
    }
    return value;
  }

  private void doClear(final IMap<String, T> theMap) throws ObjectStoreException {
    checkRunning();
    theMap.clear();
  }

  @Override
  public T remove(String key) throws ObjectStoreException {
    checkRunning();
    try {
      return doRemove(map, key);
    } catch (SplitBrainProtectionException qe) {
      throw new ClusterQuorumException("Error on remove", qe);
    } catch (HazelcastException he) {
      throw new ClusterRuntimeException("Error on remove", he);
    }
  }

  private void checkRunning() throws ObjectStoreNotAvailableException {
    if (!running) {
      throw new ObjectStoreNotAvailableException();
    }
  }

  /**
   * remove returns the previous value, so null means the key was absent; the removed value is
   * unwrapped before returning.
   */
  private T doRemove(final IMap<String, T> theMap, final Serializable key) throws ObjectStoreException {
    checkRunning();
    T current = theMap.remove(key);
    if (current == null) {
      throw new ObjectDoesNotExistException(CoreMessages.objectNotFound(key));
    }
    return deserialize(current);
  }

  @Override
  public boolean isPersistent() {
    return false;
  }

  @Override
  public void open(String storeName) throws ObjectStoreException {
    // nothing to do
  }

  /**
   * Each partitioned hook resolves the partition's map through getPartitionMap, which registers
   * the partition if new, then reuses the same helper as the default map; even doContains on an
   * unknown partition therefore registers it.
   */
  @Override
  protected boolean doContains(String key, String partitionName) throws ObjectStoreException {
    return doContains(getPartitionMap(partitionName), key);
  }

  @Override
  protected void doStore(String key, T value, String partitionName) throws ObjectStoreException {
    doStore(getPartitionMap(partitionName), key, value);
  }

  @Override
  protected T doRetrieve(String key, String partitionName) throws ObjectStoreException {
    return doRetrieve(getPartitionMap(partitionName), key);
  }

  @Override
  public void clear(String partitionName) throws ObjectStoreException {
    try {
      doClear(getPartitionMap(partitionName));
    } catch (SplitBrainProtectionException qe) {
      throw new ClusterQuorumException("Error on clear", qe);
    } catch (HazelcastException he) {
      throw new ClusterRuntimeException("Error on clear", he);
    }
  }

  @Override
  protected T doRemove(String key, String partitionName) throws ObjectStoreException {
    return doRemove(getPartitionMap(partitionName), key);
  }

  @Override
  public List<String> allKeys(String partitionName) throws ObjectStoreException {
    try {
      return doAllKeys(getPartitionMap(partitionName));
    } catch (SplitBrainProtectionException qe) {
      throw new ClusterQuorumException("Error on allKeys", qe);
    } catch (HazelcastException he) {
      throw new ClusterRuntimeException("Error on allKeys", he);
    }
  }

  @Override
  public Map<String, T> retrieveAll(String partitionName) throws ObjectStoreException {
    try {
      return doRetrieveAll(getPartitionMap(partitionName));
    } catch (SplitBrainProtectionException qe) {
      throw new ClusterQuorumException("Error on retrieveAll", qe);
    } catch (HazelcastException he) {
      throw new ClusterRuntimeException("Error on retrieveAll", he);
    }
  }

  /**
   * Lists only partitions registered through getPartitionMap; the default map behind unpartitioned
   * calls has no registry entry.
   */
  @Override
  public List<String> allPartitions() throws ObjectStoreException {
    try {
      return new ArrayList<>(partitionNameToDistributedMapName.keySet());
    } catch (SplitBrainProtectionException qe) {
      throw new ClusterQuorumException("Error on allPartitions", qe);
    } catch (HazelcastException he) {
      throw new ClusterRuntimeException("Error on allPartitions", he);
    }
  }

  /**
   * Removes only the registry entry; the partition map and its data remain, and the next access
   * through getPartitionMap registers the partition again with the old data.
   */
  @Override
  public void close(String partitionName) throws ObjectStoreException {
    try {
      partitionNameToDistributedMapName.remove(partitionName);
    } catch (SplitBrainProtectionException qe) {
      throw new ClusterQuorumException("Error on close", qe);
    } catch (HazelcastException he) {
      throw new ClusterRuntimeException("Error on close", he);
    }
  }

  @Override
  public void disposePartition(String partitionName) throws ObjectStoreException {
    try {
      // getPartitionMap may register the partition just before it is destroyed, so the registry
      // entry is removed afterwards.
      getPartitionMap(partitionName).destroy();
      partitionNameToDistributedMapName.remove(partitionName);
    } catch (SplitBrainProtectionException qe) {
      throw new ClusterQuorumException("Error on disposePartition", qe);
    } catch (HazelcastException he) {
      throw new ClusterRuntimeException("Error on disposePartition", he);
    }
  }

  /**
   * Synchronized so the check-then-put on the registry is atomic for callers of this store
   * instance. For partition p1 the map name is the prefix from getObjectStorePrefix followed by
   * p1, and the same name is wrapped into the registry value; instance.getMap returns the map by
   * that name, creating it on first access.
   */
  private synchronized IMap<String, T> getPartitionMap(String partitionName) {
    final String encodedPartitionName = partitionMapKey(partitionName);
    if (!partitionNameToDistributedMapName.containsKey(partitionName)) {
      ClusterDistributedObject<String> distributedObject =
          ClusterDistributedObject.forValue(encodedPartitionName, objectSerializer.getInternalProtocol());
      partitionNameToDistributedMapName.put(partitionName, distributedObject);
    }
    return instance.getMap(encodedPartitionName);
  }

  private String partitionMapKey(String partitionName) {
    return getObjectStorePrefix(appName) + partitionName;
  }

  @Override
  public void initialise() throws InitialisationException {
    // The appName null check means repeated calls keep the maps already opened; if appName is
    // already set when initialise runs, neither map is assigned here. muleConfiguration must be
    // injected before this point.
    if (appName == null) {
      appName = MapNameNormalizer.normalize(muleConfiguration.getId());
      String mapName = MapNameNormalizer.normalize(appName) + DEFAULT_PARTITION_NAME;
      this.map = instance.getMap(mapName);
      this.partitionNameToDistributedMapName = instance.getMap(appName + ALL_PARTITIONS_MAP_NAME);
    }
  }

  @Override
  public void dispose() {
    try {
      // Unregisters from the cluster manager before close clears the running flag.
      hazelcastManager.unregisterObjectStore(this);
    } catch (SplitBrainProtectionException qe) {
      throw new ClusterQuorumException("Error on dispose", qe);
    } catch (HazelcastException he) {
      throw new ClusterRuntimeException("Error on dispose", he);
    }
    try {
      close();
    } catch (ObjectStoreException e) {
      // dispose cannot throw checked exceptions, so a close failure is rethrown as
      // MuleRuntimeException.
      throw new MuleRuntimeException(e);
    }
  }

  /**
   * The internal protocol of this serializer wraps stored values, partition map names and later
   * unwraps them, so it must be injected before any store, read of wrapped values or partition
   * access.
   */
  @Inject
  @Named("_muleDefaultObjectSerializer")
  public void setObjectSerializer(ObjectSerializer objectSerializer) {
    this.objectSerializer = objectSerializer;
  }

  @Inject
  public void setMuleConfiguration(MuleConfiguration muleConfiguration) {
    this.muleConfiguration = muleConfiguration;
  }
}
