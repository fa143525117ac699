/*
 * Implements a Mule object store on top of Hazelcast maps, storing each value wrapped as a
 * serialized ClusterDistributedObject and unwrapping it on read. Unpartitioned calls use one map
 * named after the normalized application id plus "default". Partitioned calls use one map per
 * partition, named by the app prefix plus the partition name, and record each partition in a
 * registry map. The serializer and Mule configuration setters must run before initialise, which
 * creates the maps. A running flag, cleared by close and dispose, makes reads return empty results
 * and makes writes throw. Hazelcast split-brain failures and other Hazelcast failures are rethrown
 * as cluster exceptions.
 */
package com.garletia.mule.runtime.module.cluster.internal;

import com.hazelcast.client.impl.clientside.ClientDynamicClusterConfig;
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
 * Object Store implementation which uses Hazelcast Map to store the objects
 *
 * @param <T> Type of stored objects. Must be Serializable
 */
public class HazelcastObjectStore<T extends Serializable> extends AbstractPartitionableObjectStore<T>
    implements Initialisable, Disposable {

  /**
   * Suffix of the unpartitioned map's name. A partition named "default" used through the
   * partitioned methods lands in the separate map prefix + "default", not in this one.
   */
  public static final String DEFAULT_PARTITION_NAME = "default";
  /**
   * Suffix of the registry map that lists every partition name this store has touched.
   */
  public static final String ALL_PARTITIONS_MAP_NAME = "_all_partitions";
  /**
   * Separator placed between the normalized app name and a partition name in partition map names.
   */
  public static final String PARTITION_MAP_NAME = "_partition_";

  protected final HazelcastInstance instance;
  /**
   * Stays null until initialise. It is normalized there and used to build every map name.
   */
  protected String appName;
  /**
   * Fixed at construction and never recomputed, even if the map configuration changes later.
   */
  private final boolean persistent;
  /**
   * Starts true. Only close and dispose write it, and open does not set it back, so once closed
   * the store stays unavailable.
   */
  protected boolean running;

  /**
   * Backs the unpartitioned store, retrieve, remove, contains, clear and allKeys calls. It is null
   * until initialise runs.
   */
  private IMap<String, T> map;
  /**
   * Registry keyed by partition name. Each value is the partition's map name wrapped as a
   * ClusterDistributedObject.
   */
  private IMap<String, Object> partitionNameToDistributedMapName;

  /**
   * Used only by dispose, to remove this store from the manager's registrations.
   */
  @Inject
  @Named("_muleClusterManager")
  private HazelcastClusterManager hazelcastManager;

  // objectSerializer can't be initialized from the constructor since its initialized after it
  // It is initialized before the initialise method call
  private ObjectSerializer objectSerializer;

  // muleConfiguration can't be initialized from the constructor since its initialized after it
  // It is initialized before the initialise method call
  private MuleConfiguration muleConfiguration;

  public HazelcastObjectStore(HazelcastInstance instance) {
    // Sets a JVM-wide system property, so it affects any Hazelcast logging set up in this process
    // afterwards, not only this store.
    System.setProperty("hazelcast.logging.type", "slf4j");
    this.instance = instance;
    // Client instances are never treated as persistent
    if (instance.getConfig() instanceof ClientDynamicClusterConfig) {
      this.persistent = false;
    } else {
      // Persistence is true only when the wildcard map config has a map store enabled. This flag is
      // stored exactly as computed and returned by isPersistent().
      this.persistent = instance.getConfig().getMapConfig("*").getMapStoreConfig().isEnabled();
    }
    this.running = true;
  }

  /**
   * For example, if normalize returns "orders" for the app name, the prefix is
   * "orders_partition_".
   */
  public static String getObjectStorePrefix(String appName) {
    return MapNameNormalizer.normalize(appName) + PARTITION_MAP_NAME;
  }

  /**
   * Does not reset running, so it cannot reopen a closed store.
   */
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
    // When not running, reads give an empty result instead of throwing. Writes call checkRunning
    // instead.
    if (!running) {
      return Collections.emptyList();
    }
    // SplitBrainProtectionException is caught before the general HazelcastException so that loss
    // of quorum surfaces as its own exception type. The same pattern repeats in every public
    // operation.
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

  private List<String> doAllKeys(IMap theMap) {
    // Copies the key set into a new list, so the caller holds a snapshot rather than a live view
    // of the distributed map.
    return new ArrayList<>(theMap.keySet());
  }

  private Map<String, T> doRetrieveAll(IMap<String, T> theMap) {
    // Each value is unwrapped through deserialize. LinkedHashMap keeps the order in which the
    // entry stream produced the entries.
    return theMap.entrySet().stream()
        .collect(Collectors.toMap(
                                  Map.Entry::getKey, entry -> deserialize(entry.getValue()), (u, v) -> {
                                    // The merge function only runs on a repeated key. The keys of
                                    // a map's entry set are distinct, so it does not fire for
                                    // entries from one map.
                                    throw new IllegalStateException(String.format("Duplicate key %s", u));
                                  }, LinkedHashMap::new));
  }

  @Override
  public boolean contains(String key) throws ObjectStoreException {
    try {
      // There is no running check here. doContains itself returns false when the store is closed.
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
      // Unlike the read methods, clear throws ObjectStoreNotAvailableException through doClear
      // when the store is closed.
      doClear(map);
    } catch (SplitBrainProtectionException qe) {
      throw new ClusterQuorumException("Error on clear", qe);
    } catch (HazelcastException he) {
      throw new ClusterRuntimeException("Error on clear", he);
    }
  }

  private boolean doContains(IMap<String, T> theMap, Serializable key) {
    if (!running) {
      return false;
    }
    return theMap.containsKey(key);
  }

  @Override
  public void store(String key, T value) throws ObjectStoreException {
    // Checked here and again in doStore, because the partitioned path reaches doStore without
    // passing through this method.
    checkRunning();
    try {
      doStore(map, key, value);
    } catch (SplitBrainProtectionException qe) {
      throw new ClusterQuorumException("Error on store", qe);
    } catch (HazelcastException he) {
      throw new ClusterRuntimeException("Error on store", he);
    }
  }

  @SuppressWarnings("unchecked")
  private void doStore(final IMap<String, T> theMap, final String key, final T value) throws ObjectStoreException {
    checkRunning();
    ClusterDistributedObject<T> distributedObject;
    try {
      // The value is serialized with the injected serializer's internal protocol before it reaches
      // Hazelcast. Any serializer error becomes an ObjectStoreException.
      distributedObject = ClusterDistributedObject.createSerializedForValue(value, objectSerializer.getInternalProtocol());
    } catch (Exception se) {
      throw new ObjectStoreException(se);
    }

    // putIfAbsent is a single atomic map call, so with two concurrent stores of one key, one
    // succeeds and the other gets ObjectAlreadyExistsException. An existing value is never
    // overwritten. The double cast lets the wrapper go into a map typed by T.
    if (theMap.putIfAbsent(key, (T) (Object) distributedObject) != null) {
      throw new ObjectAlreadyExistsException(CoreMessages.objectAlreadyExists(key));
    }
  }

  @Override
  public T retrieve(String key) throws ObjectStoreException {
    // A closed store returns null, but an open store with no entry for the key throws
    // ObjectDoesNotExistException.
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

  @SuppressWarnings("unchecked")
  private T doRetrieve(final IMap<String, T> theMap, final Serializable key) throws ObjectDoesNotExistException {
    if (!running) {
      return null;
    }

    final T value = theMap.get(key);
    if (value == null) {
      throw new ObjectDoesNotExistException(CoreMessages.objectNotFound(key));
    }
    return deserialize(value);
  }

  /**
   * Unwraps values written as ClusterDistributedObject using the same internal protocol. Any other
   * value is returned unchanged.
   */
  private <E> E deserialize(E value) {
    if (value instanceof ClusterDistributedObject) {
      ClusterDistributedObject<E> distributedObject = (ClusterDistributedObject<E>) value;
      return (E) distributedObject.deserialize(objectSerializer.getInternalProtocol()).getValue();
    } else {
      return value;
    }
  }

  private void doClear(final IMap<String, T> theMap) throws ObjectStoreException {
    checkRunning();
    theMap.clear();
  }

  @SuppressWarnings("unchecked")
  @Override
  public T remove(String key) throws ObjectStoreException {

    // The running check happens before the try block, so ObjectStoreNotAvailableException is not
    // translated into a cluster exception.
    checkRunning();
    try {
      return doRemove(map, key);
    } catch (SplitBrainProtectionException qe) {
      throw new ClusterQuorumException("Error on remove", qe);
    } catch (HazelcastException he) {
      throw new ClusterRuntimeException("Error on remove", he);
    }
  }

  /**
   * Shared guard for the mutating paths and clear.
   */
  private void checkRunning() throws ObjectStoreNotAvailableException {
    if (!running) {
      throw new ObjectStoreNotAvailableException();
    }
  }

  @SuppressWarnings("unchecked")
  private T doRemove(final IMap<String, T> theMap, final Serializable key) throws ObjectStoreException {
    checkRunning();
    // IMap.remove returns the previous value, or null when the key was absent. The absent case is
    // turned into ObjectDoesNotExistException.
    final T current = theMap.remove(key);
    if (current == null) {
      throw new ObjectDoesNotExistException(CoreMessages.objectNotFound(key));
    }
    return deserialize(current);
  }

  @Override
  public boolean isPersistent() {
    return persistent;
  }

  @Override
  public boolean isDistributed() {
    // Always true, since every entry lives in Hazelcast maps whatever the persistence setting is.
    return true;
  }

  /**
   * Partitions need no explicit opening, because getPartitionMap creates and registers them on
   * first use.
   */
  @Override
  public void open(String partitionName) throws ObjectStoreException {
    // nothing to do
  }

  @Override
  protected boolean doContains(String key, String partitionName) throws ObjectStoreException {
    // Even a contains check on an unknown partition name registers that partition in the registry
    // map.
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

  @Override
  public List<String> allPartitions() throws ObjectStoreException {
    try {
      // Lists only partitions registered through getPartitionMap, so the unpartitioned default map
      // is never listed.
      return new ArrayList<>(partitionNameToDistributedMapName.keySet());
    } catch (SplitBrainProtectionException qe) {
      throw new ClusterQuorumException("Error on allPartitions", qe);
    } catch (HazelcastException he) {
      throw new ClusterRuntimeException("Error on allPartitions", he);
    }
  }

  @Override
  public void close(String partitionName) throws ObjectStoreException {
    try {
      // Removes only the registry entry. The partition's data map is kept, and the next access to
      // that partition registers it again.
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
      // Destroys the partition's map first and unregisters it second. If destroy throws, the
      // registry entry is left in place. getPartitionMap registers the partition before the map is
      // destroyed.
      getPartitionMap(partitionName).destroy();
      partitionNameToDistributedMapName.remove(partitionName);
    } catch (SplitBrainProtectionException qe) {
      throw new ClusterQuorumException("Error on disposePartition", qe);
    } catch (HazelcastException he) {
      throw new ClusterRuntimeException("Error on disposePartition", he);
    }
  }

  /**
   * synchronized makes the check-then-put on the registry atomic only among callers sharing this
   * store object, not across cluster members.
   */
  private synchronized IMap<String, T> getPartitionMap(String partitionName) {
    String encodedPartitionName = partitionMapKey(partitionName);
    if (!partitionNameToDistributedMapName.containsKey(partitionName)) {
      ClusterDistributedObject<String> distributedObject =
          ClusterDistributedObject.forValue(encodedPartitionName, objectSerializer.getInternalProtocol());
      // The stored value is the partition map's name, wrapped with the serializer's internal
      // protocol.
      partitionNameToDistributedMapName.put(partitionName, distributedObject);
    }
    // Returns Hazelcast's map for the derived name, whether or not the partition was registered
    // just now.
    return instance.getMap(encodedPartitionName);
  }

  private String partitionMapKey(String partitionName) {
    // For example, with an app name that normalizes to "orders" and partition "p1", the map name
    // is "orders_partition_p1".
    return getObjectStorePrefix(appName) + partitionName;
  }

  @Override
  public void initialise() throws InitialisationException {
    // Map creation happens only while appName is null. A second call leaves the existing maps in
    // place.
    if (appName == null) {
      // Needs muleConfiguration to have been injected first, or this dereferences null.
      appName = MapNameNormalizer.normalize(muleConfiguration.getId());
      String mapName = MapNameNormalizer.normalize(appName) + DEFAULT_PARTITION_NAME;
      map = this.instance.getMap(mapName);
      partitionNameToDistributedMapName = this.instance.getMap(appName + ALL_PARTITIONS_MAP_NAME);
    }
  }

  @Override
  public void dispose() {
    try {
      // Unregistering comes first. If it throws, close is not reached and running stays true.
      hazelcastManager.unregisterObjectStore(this);
    } catch (SplitBrainProtectionException qe) {
      throw new ClusterQuorumException("Error on dispose", qe);
    } catch (HazelcastException he) {
      throw new ClusterRuntimeException("Error on dispose", he);
    }
    try {
      close();
    } catch (ObjectStoreException e) {
      throw new MuleRuntimeException(e);
    }
  }

  @Inject
  @Named("_muleDefaultObjectSerializer")
  public void setObjectSerializer(ObjectSerializer objectSerializer) {
    // Must be injected before any store, retrieve, remove or partition access, since all of them
    // use its internal protocol.
    this.objectSerializer = objectSerializer;
  }

  @Inject
  public void setMuleConfiguration(MuleConfiguration muleConfiguration) {
    // Must be set before initialise, which reads the application id from it.
    this.muleConfiguration = muleConfiguration;
  }
}
