/*
 * Adapts a Mule ObjectStore, supplied through setStore, to the IdStore contract, forwarding every
 * call to that store. A missing id makes get and remove log a warning and return null. Any other
 * ObjectStoreException is logged and rethrown unchecked as MuleRuntimeException. put replaces an
 * entry already stored under the same id instead of failing.
 */
package com.garletia.mule.transport.sap.store;

import java.io.Serializable;

import org.mule.api.MuleRuntimeException;
import org.mule.api.store.ObjectDoesNotExistException;
import org.mule.api.store.ObjectStore;
import org.mule.api.store.ObjectStoreException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MuleObjectStoreIdStore<T extends Serializable> implements IdStore<T> {

    private static final Logger logger = LoggerFactory.getLogger(MuleObjectStoreIdStore.class);

    /**
     * initialise does not set this, so it stays null until setStore is called, and every operation
     * fails while it is null.
     */
    private ObjectStore<T> store;

    @Override
    public void initialise() {
    }

    @Override
    public void put(Serializable id, T obj) {
        // Locking the store object keeps two put calls on it from interleaving their check,
        // removal and store steps.
        synchronized (this.store) {
            try {
                // Removing the old entry first lets a repeated id overwrite its value instead of
                // being refused by the store.
                if (this.store.contains(id)) {
                    this.store.remove(id);
                }
                this.store.store(id, obj);
            } catch (ObjectStoreException e) {
                logger.error("Unable to store TID {}.", id, e);
                throw new MuleRuntimeException(e);
            }
        }
    }

    @Override
    public T remove(Serializable id) {
        try {
            return this.store.remove(id);
        } catch (ObjectDoesNotExistException e) {
            logger.warn("Object does not exist.", e);
            return null;
        } catch (ObjectStoreException e) {
            logger.error("Unable to remove TID {} from store.", id, e);
            throw new MuleRuntimeException(e);
        }
    }

    @Override
    public boolean contains(Serializable id) {
        try {
            return this.store.contains(id);
        } catch (ObjectStoreException e) {
            logger.error("Unable to check the existence of TID {} in store.", id, e);
            throw new MuleRuntimeException(e);
        }
    }

    @Override
    public T get(Serializable id) {
        try {
            return this.store.retrieve(id);
        } catch (ObjectDoesNotExistException e) {
            logger.warn("Object does not exist.", e);
            return null;
        } catch (ObjectStoreException e) {
            logger.error("Unable to retrieve TID {} from store.", id, e);
            throw new MuleRuntimeException(e);
        }
    }

    public ObjectStore<T> getStore() {
        return this.store;
    }

    public void setStore(ObjectStore<T> store) {
        this.store = store;
    }
}
