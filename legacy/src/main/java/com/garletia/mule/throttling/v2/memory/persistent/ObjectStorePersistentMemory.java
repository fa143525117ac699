package com.garletia.mule.throttling.v2.memory.persistent;

import com.garletia.mule.throttling.v2.memory.access.key.Key;

import java.io.Serializable;

import org.apache.log4j.Logger;
import org.mule.api.store.ObjectStore;
import org.mule.api.store.ObjectStoreException;

/**
 * {@link ObjectStorePersistentMemory} implementation of {@link PersistentMemory} use to create a persistent memory on top
 * of an {@link ObjectStore}.
 *
 * Locks are not supported by {@link ObjectStore}, so the use of this implementation with algorithms that need locks
 * will throw an {@link UnsupportedOperationException}.
 */
@SuppressWarnings("unchecked")
public class ObjectStorePersistentMemory extends PersistentMemory
{

    private static final Logger LOGGER = Logger.getLogger(ObjectStorePersistentMemory.class);

    private final ObjectStore<Serializable> objectStore;

    public ObjectStorePersistentMemory(ObjectStore<Serializable> objectStore)
    {
        this.objectStore = objectStore;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void lock(Key key)
    {
        throw new UnsupportedOperationException();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public <T> T get(Key key)
    {
        try
        {
            // A missing key yields null rather than an exception, so callers treat "absent" and
            // "failed" the same way.
            if (!objectStore.contains(key))
            {
                return null;
            }
            return (T) objectStore.retrieve(key);
        }
        catch (ObjectStoreException e)
        {
            // Store failures are logged and swallowed; callers receive null and cannot tell this
            // from an empty slot.
            LOGGER.error("Cannot perform get operation for key " + key + " in a persistent object store", e);
            return null;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void put(Key key, Serializable object)
    {
        try
        {
            // The existing entry is removed before storing, since the store is not relied on to
            // overwrite an existing key.
            if (objectStore.contains(key))
            {
                objectStore.remove(key);
            }
            objectStore.store(key, object);
        }
        catch (ObjectStoreException e)
        {
            // A failed write is only logged, so the previously stored value may be gone while the
            // new one was never stored.
            LOGGER.error("Cannot perform put operation for key " + key + " and object " + object + " in a persistent object store", e);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void unlock(Key key)
    {
        throw new UnsupportedOperationException();
    }
}
