/*
 * Base for store-backed throttling algorithms. throttle() takes the shared lock, runs the
 * subclass's doThrottling() and releases the lock, while the helpers read, replace and remove
 * values in the object store given at construction. Any exception from the algorithm is logged and
 * turned into the answer from getActionOnException, which refuses the request by default.
 * dispose() releases the store. For a store partition it needs setMuleContext to have been called
 * first, because the context supplies the object store manager.
 */
package com.garletia.mule.throttling.algorithm.api;

import java.io.Serializable;
import java.util.concurrent.locks.Lock;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.mule.api.MuleContext;
import org.mule.api.context.MuleContextAware;
import org.mule.api.store.ListableObjectStore;
import org.mule.api.store.ObjectStore;
import org.mule.api.store.ObjectStoreException;
import org.mule.api.store.ObjectStoreManager;
import org.mule.util.store.ObjectStorePartition;

/**
 * Abstract {@link ThrottlingAlgorithm} implementation that handles
 * the creation and access to the used {@link org.mule.api.store.ObjectStore} 
 * and the lock synchronization.
 *
 */
public abstract class AbstractThrottlingAlgorithm<T extends Serializable> implements ThrottlingAlgorithm, MuleContextAware {

	/**
	 * Named after the runtime class, so subclasses log under their own names.
	 */
	protected transient Log logger = LogFactory.getLog(getClass());

    private ObjectStore<T> objectStore;
    private Lock lock;
    private MuleContext muleContext;

    public AbstractThrottlingAlgorithm(final Lock lock, final ObjectStore<T> objectStore) {
        this.lock = lock;
        this.objectStore = objectStore;
    }

    /**
     * Subclasses may override this to allow requests when the store fails.
     */
    protected boolean getActionOnException(final Exception e) {
        //By default, we will assume that in case of exception, the call is not permitted.
        return false;
    }

    /**
     * Removes any old entry first, so store always receives a key that is absent.
     */
    protected void replaceStoreValue(final Serializable key, final T value) throws ObjectStoreException {
        if (objectStore.contains(key)) {
            objectStore.remove(key);
        }
        objectStore.store(key, value);
    }

    /**
     * Any ObjectStoreException, such as a lookup of a key not yet stored, yields the default.
     * Callers therefore cannot tell a missing key from a store failure.
     */
    protected T retrieveValue(final Serializable key, final T defaultValue) {
        try {
            return objectStore.retrieve(key);
        } catch (ObjectStoreException e) {
            return defaultValue;
        }
    }

    /**
     * Failures are logged at debug level and reported as null instead of being thrown.
     */
    protected T removeValue(final Serializable key) {
        try {
            return objectStore.remove(key);
        } catch (ObjectStoreException e) {
            logger.debug(e);
            return null;
        }
    }

    protected ObjectStore<T> getObjectStore() {
        return objectStore;
    }

    protected abstract boolean doThrottling();

    protected Lock getLock() {
        return this.lock;
    }

    @Override
    public boolean throttle() {
        getLock().lock();
        try {
            return doThrottling();
        } catch (Exception e) {
            logger.warn("Exception executing throttling algorithm: " + e.getMessage());
            logger.debug(e);
            return getActionOnException(e);
        } finally {
            getLock().unlock();
        }
    }

    /**
     * Release the associated {@link org.mule.api.store.ObjectStore}, if it is a {@link org.mule.util.store.ObjectStorePartition} then destroy it
     */
    @Override
    public void dispose() {
        // A partition is checked first, so it is disposed through the manager rather than only
        // closed. A store that is neither kind is left untouched.
        if (objectStore instanceof ObjectStorePartition) {
            disposeObjectStorePartition();
        } else if (objectStore instanceof ListableObjectStore) {
            disposeListableObjectStore((ListableObjectStore) objectStore);
        }
    }

    private void disposeListableObjectStore(ListableObjectStore objectStore) {
        try {
            objectStore.close();
        } catch (ObjectStoreException e) {
            logger.warn("Failure during object store close: " + e.getMessage());
            if (logger.isDebugEnabled()) {
                logger.debug(e);
            }
        }
    }

    private void disposeObjectStorePartition() {
        ObjectStoreManager objectStoreManager = this.muleContext.getObjectStoreManager();
        try {
            objectStoreManager.disposeStore(objectStore);
        } catch (ObjectStoreException e) {
            logger.warn("Failure disposing object store partition: " + e.getMessage());
            if (logger.isDebugEnabled()) {
                logger.debug(e);
            }
        }
    }

    @Override
    public void setMuleContext(MuleContext context) {
        this.muleContext = context;
    }
}
