/*
 * Adapts a Mule ObjectStore to the TIdStore contract: a missing key comes back as null from get
 * and remove, and any other store failure is rethrown unchecked as MuleRuntimeException. setStore
 * must be called before any other method, since each one uses the store field directly.
 */
package com.garletia.mule.transport.sap.store;

import java.io.Serializable;

import org.mule.api.MuleRuntimeException;
import org.mule.api.store.ObjectDoesNotExistException;
import org.mule.api.store.ObjectStore;
import org.mule.api.store.ObjectStoreException;

public class MuleObjectStoreTIdStore<T extends Serializable> implements TIdStore<T>
{
    private ObjectStore<T> store = null;

    public MuleObjectStoreTIdStore()
    {
    }

    @Override
    public void initialise()
    {
    }

    public void put(Serializable key, T value)
    {
        // Holding the store's lock keeps the check, removal and store steps together so concurrent
        // puts on one key don't interleave; removing first lets put overwrite an existing entry.
        // Other methods don't take this lock.
        synchronized (this.store)
        {
            try
            {
                if (this.store.contains(key))
                {
                    this.store.remove(key);
                }
                this.store.store(key, value);
            }
            catch (ObjectStoreException ex)
            {
                throw new MuleRuntimeException(ex);
            }
        }
    }

    public T remove(Serializable key)
    {
        try
        {
            T detachValue = this.store.remove(key);

            return detachValue;
        }
        catch (ObjectDoesNotExistException ex)
        {
            // An absent key is not an error here; remove reports it as null, as get does.
            return null;
        }
        catch (ObjectStoreException ex)
        {
            throw new MuleRuntimeException(ex);
        }
    }

    public boolean contains(Serializable key)
    {
        try
        {
            return this.store.contains(key);
        }
        catch (ObjectStoreException ex)
        {
            throw new MuleRuntimeException(ex);
        }

    }

    public T get(Serializable key)
    {
        try
        {
            return this.store.retrieve(key);
        }
        catch (ObjectDoesNotExistException ex)
        {
            return null;
        }
        catch (ObjectStoreException ex)
        {
            throw new MuleRuntimeException(ex);
        }
    }

    public ObjectStore<T> getStore()
    {
        return this.store;
    }

    public void setStore(ObjectStore<T> store)
    {
        this.store = store;
    }

}
