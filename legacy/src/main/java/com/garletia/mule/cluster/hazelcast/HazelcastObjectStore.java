/*
 * Exposes Hazelcast maps as a partitionable Mule object store. setMuleContext, effective only
 * once, binds the application's unpartitioned map and a registry map of partition names. Each
 * partitioned call resolves its map through getPartitionMap, which registers unknown names on
 * first use. Values are written wrapped in ClusterDistributedObject using the Mule serializer and
 * unwrapped on retrieve and remove. close() only clears a running flag: afterwards unpartitioned
 * reads return empty results, writes throw ObjectStoreNotAvaliableException, and nothing reopens
 * the store.
 */
package com.garletia.mule.cluster.hazelcast;

import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.core.IMap;
import com.garletia.mule.cluster.hazelcast.persistence.MapNameNormalizer;
import com.garletia.mule.cluster.hazelcast.serialization.ClusterDistributedObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.mule.api.MuleContext;
import org.mule.api.MuleRuntimeException;
import org.mule.api.context.MuleContextAware;
import org.mule.api.lifecycle.Disposable;
import org.mule.api.store.ListableObjectStore;
import org.mule.api.store.ObjectAlreadyExistsException;
import org.mule.api.store.ObjectDoesNotExistException;
import org.mule.api.store.ObjectStoreException;
import org.mule.api.store.ObjectStoreNotAvaliableException;
import org.mule.api.store.PartitionableObjectStore;
import org.mule.config.i18n.CoreMessages;

public class HazelcastObjectStore<T extends Serializable>
        implements
            ListableObjectStore<T>,
            PartitionableObjectStore<T>,
            MuleContextAware,
            Disposable
{
    public final static String DEFAULT_PARTITION_NAME = "default";
    public final static String ALL_PARTITIONS_MAP_NAME ="_all_partitions";
    public final static String PARTITION_MAP_NAME = "_partition_";

    protected MuleContext muleContext;
    protected HazelcastInstance instance;
    protected String appName;
    /**
     * Set true on construction and false by close(); no method sets it back.
     */
    protected boolean running;

    protected ExecutorService nonTransactionalOperationExecutor;

    /**
     * Holds ClusterDistributedObject wrappers despite its value type T, which is why store casts
     * and reads unwrap.
     */
    private IMap<Serializable, T> map;
    /**
     * Maps each partition name to a wrapped copy of its Hazelcast map name; allPartitions lists
     * its keys.
     */
    private IMap<String, Object> partitionNameToDistributedMapName;
    private HazelcastManager hazelcastManager;

    /**
     * The store has no maps until setMuleContext runs, so that call must come before any other
     * operation.
     */
    public HazelcastObjectStore(HazelcastInstance instance)
    {
        System.setProperty("hazelcast.logging.type", "slf4j");
        this.instance = instance;
        this.running = true;
        this.nonTransactionalOperationExecutor = Executors.newCachedThreadPool();
    }

    public static String getObjectStorePrefix(MuleContext muleContext)
    {
        // Prefix of every partition map name: the normalized configuration id followed by
        // "_partition_".
        return MapNameNormalizer.normalize(muleContext.getConfiguration().getId()) + PARTITION_MAP_NAME;
    }

    @Override
    public void setMuleContext(MuleContext muleContext)
    {
        // Only the first call binds; later calls, even with another context, are ignored.
        if (appName == null)
        {
            this.muleContext = muleContext;
            appName = MapNameNormalizer.normalize(muleContext.getConfiguration().getId());
            // The unpartitioned map name has no "_partition_" infix. As a result, store(key,
            // value) and store(key, value, "default") address differently built map names.
            String mapName = MapNameNormalizer.normalize(appName) + "default";
            this.map = instance.getMap(mapName);
            partitionNameToDistributedMapName = instance.getMap(appName + ALL_PARTITIONS_MAP_NAME);

            // The manager is looked up by registry key, and dispose() depends on finding it here.
            hazelcastManager = (HazelcastManager) muleContext.getRegistry().get(HazelcastManager.HAZELCAST_MANAGER_ID);
        }
    }

    @Override
    public void open() throws ObjectStoreException
    {
        // HazelcastObjectStore is always open
    }

    @Override
    public void close() throws ObjectStoreException
    {
        // Only stops this store object; the Hazelcast maps and their data remain.
        running = false;
    }

    @Override
    public List<Serializable> allKeys() throws ObjectStoreException
    {
        if (!running)
        {
            return Collections.emptyList();
        }
        return doAllKeys(map);
    }

    /**
     * Copies the key set into a list; the partitioned allKeys reaches this without a running
     * check.
     */
    private List<Serializable> doAllKeys(IMap theMap)
    {
        return new ArrayList<Serializable>(theMap.keySet());
    }

    @Override
    public boolean contains(Serializable key) throws ObjectStoreException
    {
        return doContains(map, key);
    }

    @Override
    public void clear() throws ObjectStoreException
    {
        doClear(map);
    }

    private boolean doContains(IMap<Serializable, T> theMap, Serializable key)
    {
        if (!running)
        {
            return false;
        }

        return theMap.containsKey(key);
    }

    @Override
    public void store(Serializable key, T value) throws ObjectStoreException
    {
        checkRunning();
        doStore(this.map, key, value);
    }

    @SuppressWarnings("unchecked")
    private void doStore(IMap<Serializable, T> theMap, Serializable key, T value) throws ObjectStoreException
    {
        checkRunning();
        ClusterDistributedObject<T> distributedObject = ClusterDistributedObject.forValue(value, muleContext.getObjectSerializer());
        // putIfAbsent leaves an existing entry untouched. Storing "k" twice therefore throws
        // ObjectAlreadyExistsException on the second call and keeps the first value.
        if (theMap.putIfAbsent(key, (T) distributedObject) != null)
        {
            throw new ObjectAlreadyExistsException(CoreMessages.objectAlreadyExists(key.toString()));
        }
    }

    @Override
    public T retrieve(Serializable key) throws ObjectStoreException
    {
        if (!running)
        {
            return null;
        }

        return doRetrieve(map, key);
    }

    @SuppressWarnings("unchecked")
    private T doRetrieve(IMap<Serializable, T> theMap, Serializable key)
            throws ObjectDoesNotExistException
    {
        // A closed store returns null rather than throwing, while an absent key throws
        // ObjectDoesNotExistException.
        if (!running)
        {
            return null;
        }

        Object value = theMap.get(key);
        if (value == null)
        {
            throw new ObjectDoesNotExistException(CoreMessages.objectNotFound(key));
        }
        return (T) deserialize(value);
    }

    @SuppressWarnings("unchecked")
    private <E> E deserialize(E value)
    {
        // Values that are not wrappers pass through unchanged.
        if (value instanceof ClusterDistributedObject)
        {
            ClusterDistributedObject<E> distributedObject = (ClusterDistributedObject<E>) value;
            value = (E) distributedObject.deserialize(muleContext.getObjectSerializer()).getValue();
        }
        return value;
    }

    private void doClear(IMap<Serializable, T> theMap) throws ObjectStoreException
    {
        checkRunning();
        theMap.clear();
    }

    @Override
    public T remove(Serializable key) throws ObjectStoreException
    {
        checkRunning();
        return doRemove(map, key);
    }

    private void checkRunning()
            throws ObjectStoreNotAvaliableException
    {
        if (!running)
        {
            throw new ObjectStoreNotAvaliableException();
        }
    }

    private T doRemove(IMap<Serializable, T> theMap, Serializable key)
            throws ObjectStoreException
    {
        checkRunning();
        // Removes first and then unwraps the returned wrapper; a missing key throws with nothing
        // removed.
        T current = theMap.remove(key);
        if (current == null)
        {
            throw new ObjectDoesNotExistException(CoreMessages.objectNotFound(key));
        }
        return deserialize(current);
    }

    @Override
    public boolean isPersistent()
    {
        return false;
    }

    @Override
    public void open(String storeName) throws ObjectStoreException
    {
    }

    @Override
    public boolean contains(Serializable key, String partitionName)
            throws ObjectStoreException
    {
        return doContains(getPartitionMap(partitionName), key);
    }

    @Override
    public void store(Serializable key, T value, String partitionName)
            throws ObjectStoreException
    {
        doStore(getPartitionMap(partitionName), key, value);
    }

    @Override
    public T retrieve(Serializable key, String partitionName)
            throws ObjectStoreException
    {
        return doRetrieve(getPartitionMap(partitionName), key);
    }

    @Override
    public void clear(String partitionName) throws ObjectStoreException
    {
        doClear(getPartitionMap(partitionName));
    }

    @Override
    public T remove(Serializable key, String partitionName)
            throws ObjectStoreException
    {
        return doRemove(getPartitionMap(partitionName), key);
    }

    @Override
    public List<Serializable> allKeys(String partitionName)
            throws ObjectStoreException
    {
        return doAllKeys(getPartitionMap(partitionName));
    }

    @Override
    public List<String> allPartitions() throws ObjectStoreException
    {
        return new ArrayList<String>(partitionNameToDistributedMapName.keySet());
    }

    @Override
    public void close(String partitionName) throws ObjectStoreException
    {
        // Only forgets the name; the map and its data stay in Hazelcast, and the next access to
        // that partition registers it again.
        partitionNameToDistributedMapName.remove(partitionName);
    }

    @Override
    public void disposePartition(String partitionName) throws ObjectStoreException
    {
        // Destroys the partition map before dropping its name from the registry.
        getPartitionMap(partitionName).destroy();
        partitionNameToDistributedMapName.remove(partitionName);
    }

    /**
     * Synchronized on this store so its own threads do not interleave the check-then-put on the
     * registry. Every partitioned call, even a read, registers an unknown partition.
     */
    private synchronized IMap<Serializable, T> getPartitionMap(String partitionName)
    {
        String encodedPartitionName = partitionMapKey(partitionName);
        if (!partitionNameToDistributedMapName.containsKey(partitionName))
        {
            ClusterDistributedObject<T> distributedObject = ClusterDistributedObject.forValue(encodedPartitionName, muleContext.getObjectSerializer());
            partitionNameToDistributedMapName.put(partitionName, distributedObject);
        }
        return instance.getMap(encodedPartitionName);
    }

    private String partitionMapKey(String partitionName)
    {
        return getObjectStorePrefix(muleContext) + partitionName;
    }

    @Override
    public void dispose()
    {
        // Unregisters from the manager before closing, and rethrows a close failure as
        // MuleRuntimeException.
        this.hazelcastManager.unregisterObjectStore(this);
        try {
            close();
        } catch (ObjectStoreException e) {
            throw new MuleRuntimeException(e);
        }
    }
}
