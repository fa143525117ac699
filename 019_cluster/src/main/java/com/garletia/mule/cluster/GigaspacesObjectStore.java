/*
 * Implements Mule's listable and partitionable object store on top of a GigaSpaces cluster, and
 * also backs Mule persistent queues. Every entry is a KeyValueTemplate that carries this
 * application's id, so applications sharing the space see only their own entries. Partitioned
 * calls wrap the key in a QueueKey, whose queue name doubles as the partition name. Keyed stores,
 * reads and listings go through the provider's clustered proxy. Queue takes and peeks, and remove,
 * first try each primary partition space directly and then fall back to the proxy. Each space call
 * below is made while holding the provider's partition lock, and the static block registers a
 * QueueInfo delegate so that queue operations map onto the same entries.
 */
package com.garletia.mule.cluster;

import com.gigaspaces.cluster.activeelection.SpaceMode;
import com.garletia.mule.cluster.boot.GigaSpacesManager;
import com.garletia.mule.cluster.boot.GigaSpacesPartition;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.mule.api.MuleContext;
import org.mule.api.context.MuleContextAware;
import org.mule.api.store.ListableObjectStore;
import org.mule.api.store.ObjectAlreadyExistsException;
import org.mule.api.store.ObjectDoesNotExistException;
import org.mule.api.store.ObjectStoreException;
import org.mule.api.store.ObjectStoreNotAvaliableException;
import org.mule.api.store.PartitionableObjectStore;
import org.mule.config.i18n.CoreMessages;
import org.mule.util.UUID;
import org.mule.util.concurrent.ConcurrentHashSet;
import org.mule.util.queue.QueueInfo;
import org.mule.util.queue.QueueInfoDelegate;
import org.mule.util.queue.QueueKey;
import org.mule.util.queue.TakingQueueInfoDelegate;
import org.openspaces.core.EntryAlreadyInSpaceException;
import org.openspaces.core.GigaSpace;

public class GigaspacesObjectStore<T extends Serializable> implements ListableObjectStore<T>, PartitionableObjectStore<T>, MuleContextAware
{
    static
    {
        // Registering in a static initializer puts the factory in place as soon as the class is
        // loaded, before any queue can ask for a delegate for this store type.
        QueueInfo.registerDelegateFactory(GigaspacesObjectStore.class, new GigaspacesQueueInfoDelegateFactory());
    }
    /**
     * One slot per cluster partition; the take and peek scans skip slots that are null or whose
     * space mode is not PRIMARY.
     */
    final GigaSpacesPartition[] partitions;
    protected MuleContext muleContext;
    protected String appName;
    /**
     * Partition names opened on this instance only; allPartitions reports these names, not names
     * found in the space.
     */
    protected final Set<String> storePartitions = new ConcurrentHashSet<String>();
    protected final GigaSpacesManager.ClusteredProxyProvider provider;
    /**
     * Fetched once from the provider and held around space calls, including those made by the
     * queue delegate below.
     */
    protected final Lock readLock;

    public GigaspacesObjectStore(GigaSpacesPartition[] partitions, GigaSpacesManager.ClusteredProxyProvider provider)
    {
        this.partitions = partitions;
        this.provider = provider;
        if(provider==null) 
            provider=getTestProvider(null);
        // The lock is fetched only once here, so a provider that returns a new lock on every call,
        // like the test provider, still yields a single lock shared by all operations of this
        // store.
        readLock = provider.getPartitionReadLock();


    }

    /**
     * Used for testing purposes, do not use in production
     * 
     * @param gigaSpaceWriter - A GigaSpace configured as a writer
     * @param muleContext - The Mule context of the application
     */
    public GigaspacesObjectStore(GigaSpace gigaSpaceWriter, MuleContext muleContext)
    {
        // Builds a one-slot store. The test provider returns the given space as the clustered
        // proxy and always reports all partitions mapped. The slot is then filled with a PRIMARY
        // partition over the same space, so the direct and clustered paths both hit one space.
        this(new GigaSpacesPartition[1],getTestProvider(gigaSpaceWriter));
        setMuleContext(muleContext);
        GigaSpacesPartition partition=new GigaSpacesPartition();
        partitions[0]=partition;
        partition.gigaspace=gigaSpaceWriter;
        partition.spaceMode=SpaceMode.PRIMARY;
    }

    public void setMuleContext(MuleContext muleContext)
    {
        this.muleContext = muleContext;
        // appName becomes a property of every template this store builds; templates built before
        // this call carry a null app name.
        this.appName = muleContext.getConfiguration().getId();
    }

    @Override
    public boolean isPersistent()
    {
        return true;
    }

    @Override
    public boolean contains(Serializable key) throws ObjectStoreException
    {
        if (key == null)
        {
            throw new ObjectStoreException(CoreMessages.objectIsNull("id"));
        }
        KeyValueTemplate<T> template = new KeyValueTemplate<T>(appName);
        template.setKeyForLookup(key);
        // getClusteredClient runs before the safe read, so a missing proxy throws here. An
        // unmapped cluster or a failed read only makes contains return false.
        return safeReadIfExists(getClusteredClient(), template) !=null;
    }

    @Override
    public boolean contains(Serializable key, String partitionName) throws ObjectStoreException
    {
        // Partitioned variants wrap the key in a QueueKey so the partition name is stored as the
        // entry's queue name; allKeys(partitionName) matches on exactly that.
        return contains(new QueueKey(partitionName, key));
    }

    @Override
    public void store(Serializable key, T value) throws ObjectStoreException
    {
        if (key == null)
        {
            throw new ObjectStoreException(CoreMessages.objectIsNull("id"));
        }
        KeyValueTemplate<T> toStore = new KeyValueTemplate<T>(appName);
        // setKey, unlike setKeyForLookup, also fills the space id that a written entry carries.
        toStore.setKey(key);
        toStore.setValue(value);
        try
        {
            readLock.lock();
            // A key already in the space surfaces as EntryAlreadyInSpaceException and is
            // translated below into Mule's ObjectAlreadyExistsException; other space errors are
            // not caught here.
            getClusteredClient().write(toStore, -1L, 1000L, 4);
        }
        catch (EntryAlreadyInSpaceException e)
        {
            throw new ObjectAlreadyExistsException(e);
        }
        finally
        {
            readLock.unlock();
        }
    }

    @Override
    public void store(Serializable key, T value, String partitionName) throws ObjectStoreException
    {
        store(new QueueKey(partitionName, key), value);
    }

    @SuppressWarnings("unchecked")
    @Override
    public T retrieve(Serializable key) throws ObjectStoreException
    {
        KeyValueTemplate<T> template = new KeyValueTemplate<T>(appName);
        template.setKeyForLookup(key);
        KeyValueTemplate<T> result = null;
        // Uses only the clustered proxy. A space error or an incompletely mapped cluster yields
        // null, which is reported below as not found; theValue then deserializes the stored bytes
        // with the Mule context.
        result = (safeReadIfExists(getClusteredClient(), template));
        if (result != null) return result.theValue(muleContext);
        throw new ObjectDoesNotExistException(CoreMessages.objectNotFound(key));
    }

    @Override
    public T retrieve(Serializable key, String partitionName) throws ObjectStoreException
    {
        return retrieve(new QueueKey(partitionName, key));
    }

    @SuppressWarnings("unchecked")
    @Override
    public T remove(Serializable key) throws ObjectStoreException
    {
        KeyValueTemplate<T> template = new KeyValueTemplate<T>(appName);
        template.setKeyForLookup(key);
        KeyValueTemplate<T> result = null;
        // Unlike retrieve, removal takes through the per-partition round robin and only then falls
        // back to the proxy. A missing proxy is also turned into null on that path, so every
        // failure ends as ObjectDoesNotExistException.
        result = (safeTakeIfExists(getClusteredClient(), template));
        if (result != null) return result.theValue(muleContext);
        throw new ObjectDoesNotExistException(CoreMessages.objectNotFound(key));
    }

    @Override
    public T remove(Serializable key, String partitionName) throws ObjectStoreException
    {
        return remove(new QueueKey(partitionName, key));
    }

    @Override
    public void open() throws ObjectStoreException
    {
        // no-op
    }

    @Override
    public void open(String partitionName) throws ObjectStoreException
    {
        storePartitions.add(partitionName);
    }

    @Override
    public void close() throws ObjectStoreException
    {
        // no op
    }

    @Override
    public void close(String partitionName) throws ObjectStoreException
    {
        storePartitions.remove(partitionName);
    }

    @Override
    public void disposePartition(String partitionName) throws ObjectStoreException
    {
        //Not used in gigaspaces impl
    }

    @Override
    public List<String> allPartitions() throws ObjectStoreException
    {
        // Returns a copy, so callers cannot change the tracked set; the order follows the
        // concurrent set's iteration and is not fixed.
        return new ArrayList<String>(storePartitions);

    }

    @SuppressWarnings("unchecked")
    @Override
    public List<Serializable> allKeys() throws ObjectStoreException
    {
        // query for all the key-value objects for our app name
        Object[] allObjects;
        try
        {
            readLock.lock();
            // The template carries only the app name, so its null fields match anything and every
            // entry of this application is returned. The keys come back exactly as stored,
            // QueueKeys included.
            allObjects = getClusteredClient().readMultiple(new KeyValueTemplate<T>(appName), Integer.MAX_VALUE);
        }
        finally
        {
            readLock.unlock();
        }

        List<Serializable> keys = new ArrayList<Serializable>();
        for (int i = 0; i < allObjects.length; i++)
        {
            keys.add(((KeyValueTemplate<T>) allObjects[i]).getKey());
        }
        return keys;
    }

    @SuppressWarnings("unchecked")
    @Override
    public List<Serializable> allKeys(String partitionName) throws ObjectStoreException
    {
        Object[] allObjects;
        try
        {
            readLock.lock();
            // Here the queue name is set to the partition name, which narrows the match to entries
            // written through the partitioned methods or the queue delegate.
            allObjects = getClusteredClient().readMultiple(new KeyValueTemplate<T>(appName, partitionName), Integer.MAX_VALUE);
        }
        finally
        {
            readLock.unlock();
        }
        List<Serializable> keys = new ArrayList<Serializable>();
        for (int i = 0; i < allObjects.length; i++)
        {
            // Each match was written with a QueueKey whose queue name equals partitionName, so the
            // caller gets back the bare id it passed to store.
            QueueKey key = (QueueKey) ((KeyValueTemplate<T>) allObjects[i]).getKey();
            keys.add(key.id);
        }
        return keys;
    }

    private GigaSpace getClusteredClient() throws ObjectStoreException
    {
        // The proxy is asked for on every operation, so it can appear or vanish between calls; a
        // null proxy is reported as ObjectStoreNotAvaliableException.
        final GigaSpace clusteredProxy = provider.getClusteredProxy();
        if (clusteredProxy == null) { throw new ObjectStoreNotAvaliableException(); }
        return clusteredProxy;
    }

    private KeyValueTemplate safeReadIfExists(GigaSpace space, KeyValueTemplate template)
    {
        // While the provider reports unmapped partitions, the lookup is skipped and treated as
        // absent; any space exception is likewise turned into null.
        if (!provider.allPartitionsMapped()) { return null; }
        try
        {
            readLock.lock();
            return (KeyValueTemplate) space.readIfExists(template);
        }
        catch (Exception ex)
        {
            return null;
        }
        finally
        {
            readLock.unlock();
        }
    }

    /**
     * Static, so this rotation counter is shared by every store instance in the JVM.
     */
    private static AtomicInteger roundRobin = new AtomicInteger();
    
    private KeyValueTemplate safeReadIfExists(KeyValueTemplate template)
    {
        //Pick the start partition for round robin balancing
        int start=roundRobin.getAndDecrement()%partitions.length;
        // getAndDecrement drives the counter downward, and a negative remainder resets it to zero
        // and starts the scan at slot 0. With three partitions, counter 0 gives start 0 and leaves
        // -1; the next call computes -1 % 3 = -1 and resets.
        if(start<0){
            roundRobin.getAndSet(0);
            start=0;
        }
        // The lock is taken per slot and released in finally even when continue skips a null,
        // non-primary or empty slot.
        for(int i=start;i<start+partitions.length;i++){
            int index=i;
            if(index>partitions.length) index-=partitions.length;
            try{
                readLock.lock();
                GigaSpacesPartition partition=partitions[index];
                if(partition==null) continue;
                if(partition.spaceMode!=SpaceMode.PRIMARY) continue;
                KeyValueTemplate result;
                try{
                    // A per-partition error counts as a miss, so the scan moves on to the next
                    // slot.
                    result=(KeyValueTemplate) partition.gigaspace.readIfExists(template);
                }catch (Exception ex)
                {
                    result=null;
                }
                if(result==null) continue;
                return result;
            }finally{
                readLock.unlock();
            }
        }
        try
        {
            // When no primary partition has a match, the clustered proxy is tried, which also
            // requires all partitions to be mapped; an unavailable proxy gives null.
            return safeReadIfExists(getClusteredClient(), template);
        }
        catch (Exception ex)
        {
            return null;
        }
    }
    /**
     * Same scan as the read variant but with takeIfExists, so a match is removed from the space as
     * it is returned.
     */
    private KeyValueTemplate safeTakeIfExists(KeyValueTemplate template)
    {
        //Pick the start partition for round robin balancing
        int start=roundRobin.getAndDecrement()%partitions.length;
        if(start<0){
            roundRobin.getAndSet(0);
            start=0;
        }
        for(int i=start;i<start+partitions.length;i++){
            int index=i;
            if(index>partitions.length) index-=partitions.length;
            try{
                readLock.lock();
                GigaSpacesPartition partition=partitions[index];
                if(partition==null) continue;
                if(partition.spaceMode!=SpaceMode.PRIMARY) continue;
                KeyValueTemplate result;
                try{
                    result=(KeyValueTemplate) partition.gigaspace.takeIfExists(template);
                }catch (Exception ex)
                {
                    result=null;
                }
                if(result==null) continue;
                return result;
            }finally{
                readLock.unlock();
            }
        }
        try
        {
            return safeTakeIfExists(getClusteredClient(), template);
        }
        catch (Exception ex)
        {
            return null;
        }
    }

    private KeyValueTemplate safeTakeIfExists(GigaSpace space, KeyValueTemplate template)
    {
        // Skips the take while the cluster is not fully mapped, returning null as if nothing
        // matched.
        if (!provider.allPartitionsMapped()) { return null; }
        try
        {
            readLock.lock();
            return (KeyValueTemplate) space.takeIfExists(template);
        }
        catch (Exception ex)
        {
            return null;
        }
        finally
        {
            readLock.unlock();
        }
    }

    /**
     * Provider used by the test constructor: the clustered proxy is the given space, and
     * allPartitionsMapped is always true, so the clustered fallbacks never short-circuit.
     */
    private static GigaSpacesManager.ClusteredProxyProvider getTestProvider(final GigaSpace gigaSpaceWriter)
    {
        return new GigaSpacesManager.ClusteredProxyProvider()
        {
            @Override
            public GigaSpace getClusteredProxy()
            {
                return gigaSpaceWriter;
            }

            @Override
            public Lock getPartitionReadLock()
            {
                return new ReentrantLock();
            }

            @Override
            public boolean allPartitionsMapped()
            {
                return true;
            }
        };
    }

    /**
     * Creates the delegate that QueueInfo uses for queues whose store is this class.
     */
    static class GigaspacesQueueInfoDelegateFactory implements QueueInfo.QueueInfoDelegateFactory
    {

        @Override
        public QueueInfoDelegate createDelegate(QueueInfo queueInfo, MuleContext muleContext)
        {
            return new GigaspacesQueueInfoDelegate(queueInfo, muleContext);
        }

    }

    /**
     * Maps a Mule queue onto space entries whose queue name equals the queue's name. Items are
     * written as entries by writeToObjectStore and taken back in round robin, so put, offer and
     * untake have nothing to store and only wake threads waiting on the local monitor. Entries
     * written by other cluster members wake no one here; waiters re-check when their timeout ends.
     */
    static class GigaspacesQueueInfoDelegate implements TakingQueueInfoDelegate
    {
        private GigaspacesObjectStore store;
        private KeyValueTemplate<Serializable> template;
        private Object lock = new Object();
        private MuleContext muleContext;

        GigaspacesQueueInfoDelegate(QueueInfo queueInfo, MuleContext muleContext)
        {
            this.store = (GigaspacesObjectStore) queueInfo.getStore();
            this.muleContext = muleContext;
            String appName = null;
            if (muleContext != null)
            {
                appName = muleContext.getConfiguration().getId();
            }

            // Without a context the app name stays null, so this template then matches entries of
            // any application.
            this.template = new KeyValueTemplate<Serializable>(appName);
            template.setQueueName(queueInfo.getName());
        }

        @Override
        public void putNow(Serializable item)
        {
            //Nothing to do, item is already in space
            synchronized (lock)
            {
                lock.notifyAll();
            }
        }

        @Override
        public boolean offer(Serializable item, int priority, long timeout) throws InterruptedException
        {
            //Nothing to do, item is already in space
            synchronized (lock)
            {
                lock.notifyAll();
            }
            return true;
        }

        @Override
        public Serializable poll(long timeout) throws InterruptedException
        {
            synchronized (lock)
            {
                // poll leaves the item in the space and returns only the id that peek finds. With
                // a timeout of 500 ms and a wake-up after 200 ms, 300 ms remain; a timeout of zero
                // or less returns null at once on an empty queue.
                long startTime = timeout > 0 ? System.currentTimeMillis() : 0;
                long remaining = timeout;

                Serializable key;

                while ((key = peek()) == null)
                {
                    if (remaining <= 0) { return null; }
                    lock.wait(remaining);
                    remaining = timeout - (System.currentTimeMillis() - startTime);
                }
                // Wakes the other waiters so they re-check now instead of sleeping out their
                // timeout.
                lock.notifyAll();
                return key;
            }
        }

        @Override
        public Serializable takeFromObjectStore(long timeout) throws InterruptedException
        {
            synchronized (lock)
            {
                long startTime = timeout > 0 ? System.currentTimeMillis() : 0;
                long remaining = timeout;

                KeyValueTemplate<Serializable> storedItem = null;
                Serializable data;

                try
                {
                    // Each pass takes rather than reads, so a returned entry has already left the
                    // space; after the last wait one more take is tried before giving up.
                    while ((storedItem = store.safeTakeIfExists(template)) == null)
                    {
                        if (remaining <= 0) { return null; }
                        lock.wait(remaining);
                        remaining = timeout - (System.currentTimeMillis() - startTime);
                    }
                    // Deserialization happens here with the context, and a failure reaches the
                    // catch with storedItem still set.
                    data = storedItem.theValue(muleContext);
                }
                catch (ObjectStoreException e)
                {
                    // A failure to deserialize is treated as an empty queue. The taken entry is
                    // written back to the space so that it is kept.
                    if (storedItem != null)
                    {
                        try
                        {
                            store.readLock.lock();
                            // Written back with the same lease, timeout and modifier arguments
                            // that store uses.
                            store.getClusteredClient().write(storedItem, -1L, 1000L, 4);
                        }
                        catch (ObjectStoreException ex)
                        {
                            // space unavailable, nothing more can be done here
                        }
                        finally
                        {
                            store.readLock.unlock();
                        }
                    }
                    return null;
                }

                lock.notifyAll();
                return data;
            }
        }

        @Override
        public void writeToObjectStore(Serializable data) throws ObjectStoreException
        {
            // Without a context a random UUID serves as the id; either way the QueueKey files the
            // entry under this queue's name, so the delegate's template matches it.
            final String id = muleContext == null ? UUID.getUUID() : muleContext.getUniqueIdString();
            Serializable key = new QueueKey(template.getQueueName(), id);
            store.store(key, data);
        }

        @SuppressWarnings("unchecked")
        @Override
        public Serializable peek() throws InterruptedException
        {
            @SuppressWarnings("rawtypes")
            KeyValueTemplate value = store.safeReadIfExists(template);
            if (value == null) { return null; }
            return value.getIdLookup();
        }

        @Override
        public void untake(Serializable item) throws InterruptedException
        {
            //Nothing to do, item is already in space
            synchronized (lock)
            {
                lock.notifyAll();
            }
        }

        @Override
        public int getSize()
        {
            try
            {
                store.readLock.lock();
                // Counts the matching entries through the clustered proxy; an unavailable proxy is
                // reported as an empty queue.
                return store.getClusteredClient().count(template, Integer.MAX_VALUE);
            }
            catch (ObjectStoreException e)
            {
                return 0;
            }
            finally
            {
                store.readLock.unlock();
            }
        }
    }
}
