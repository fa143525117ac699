/*
 * Backs the caching strategy with an object store, in memory by default, and adds invalidation.
 * Reads and writes log store errors and carry on, so a failing store turns into cache misses and
 * uncached processing, while invalidation reports errors as InvalidateCacheException. Removing a
 * single key takes the same per-key lock as caching, so it waits for an in-flight lookup and store
 * of that key. Invalidating everything needs a listable store and removes the keys one by one.
 */
package com.garletia.mule.cache;

import java.io.Serializable;
import java.util.List;
import java.util.concurrent.locks.Lock;

import org.mule.api.MuleEvent;
import org.mule.api.cache.InvalidatableCachingStrategy;
import org.mule.api.cache.InvalidateCacheException;
import org.mule.api.lifecycle.Initialisable;
import org.mule.api.lifecycle.InitialisationException;
import org.mule.api.lifecycle.LifecycleUtils;
import org.mule.api.store.ListableObjectStore;
import org.mule.api.store.ObjectAlreadyExistsException;
import org.mule.api.store.ObjectDoesNotExistException;
import org.mule.api.store.ObjectStore;
import org.mule.api.store.ObjectStoreException;
import org.mule.util.store.InMemoryObjectStore;

public class ObjectStoreCachingStrategy extends AbstractCachingStrategy implements InvalidatableCachingStrategy, Initialisable
{

	/**
	 * A replacement store should be set before initialise, which initialises it if it needs that.
	 */
	private ObjectStore<MuleEvent> store = new InMemoryObjectStore<MuleEvent>();
    
    public ObjectStore<MuleEvent> getStore()
    {
        return store;
    }

    public void setStore(ObjectStore<MuleEvent> store)
    {
        this.store = store;
    }

    @Override
    public void initialise() throws InitialisationException
    {
        LifecycleUtils.initialiseIfNeeded(store);
    }

    @Override
    protected void store(Serializable key, MuleEvent value) 
    {
        try
        {
            store.store(key, value);
        }
        catch (ObjectAlreadyExistsException e)
        {
            // Another writer may have stored this key first, for example with synchronized access
            // off; the existing entry is kept and this value is dropped.
            if (logger.isInfoEnabled())
            {
                logger.info("An object with the specified key already exists in the object store (" + key +")");
            }
        }
        catch (ObjectStoreException e)
        {
            logger.warn("Unable to store event in cache", e);
        }
    }

    @Override
    protected MuleEvent retrieve(Serializable key)
    {
        try
        {
            return store.retrieve(key);
        }
        catch (ObjectDoesNotExistException e)
        {
            //ignore
        }
        catch (ObjectStoreException e)
        {
            logger.warn("Unable to retrieve object from cache", e);
        }
        return null;
    }

    @Override
    public void invalidate()
    {
        if (store instanceof ListableObjectStore)
        {
            // The keys are read once up front and each one is then removed under its own lock, so
            // entries added during the loop may survive.
            List<Serializable> keys = getKeys((ListableObjectStore) store);
            for (Serializable key : keys)
            {
                invalidate(key);
            }
        }
        else
        {
            throw new InvalidateCacheException("Cannot not invalidate object store because it not a " + ListableObjectStore.class.getName());

        }
    }

    private List<Serializable> getKeys(ListableObjectStore listableObjectStore)
    {
        try
        {
            return listableObjectStore.allKeys();
        }
        catch (ObjectStoreException e)
        {
            throw new InvalidateCacheException("Unable to invalidate cache", e);
        }
    }

    @Override
    public void invalidate(Serializable key)
    {

        Lock lock = getLock(key);
        try
        {
            // Removing a key that is already absent counts as success.
            store.remove(key);
        }
        catch (ObjectDoesNotExistException e)
        {
            // ignore
        }
        catch (ObjectStoreException e)
        {
            throw new InvalidateCacheException("Error invalidating key", e);
        }
        finally
        {
            if (lock != null)
            {
                lock.unlock();
            }
        }
    }

}
