/*
 * Caches events in an object store keyed by string. At initialise it picks one store: a referenced
 * store, a private store, or one the object store manager creates under the strategy's name plus
 * ".store". The strategy drives the store's initialise, start, stop and dispose only when it owns
 * it, which means the store is private or implicit and never a plain reference. Reads and writes
 * log store failures instead of raising them. Invalidation removes keys under a per-key lock from
 * the parent class and reports store failures as InvalidateCacheException.
 */
package com.garletia.mule.runtime.cache.internal;

import com.garletia.mule.runtime.cache.api.InvalidateCacheException;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.util.List;
import java.util.concurrent.locks.Lock;

import org.mule.runtime.api.exception.MuleException;
import org.mule.runtime.api.i18n.I18nMessageFactory;
import org.mule.runtime.api.lifecycle.InitialisationException;
import org.mule.runtime.api.lifecycle.Lifecycle;
import org.mule.runtime.api.store.ObjectAlreadyExistsException;
import org.mule.runtime.api.store.ObjectDoesNotExistException;
import org.mule.runtime.api.store.ObjectStore;
import org.mule.runtime.api.store.ObjectStoreException;
import org.mule.runtime.api.store.ObjectStoreManager;
import org.mule.runtime.api.store.ObjectStoreSettings;
import org.mule.runtime.core.api.event.CoreEvent;
import org.mule.runtime.core.api.lifecycle.LifecycleUtils;

/**
 * It knows how to cache message information using an {@link ObjectStore} implementation to store event info and an element to
 * generate a cache key for a given message. One caching configuration also specifies which type of object store may be used to
 * cache in memory or disk.
 */
public class ObjectStoreCachingStrategy extends AbstractCachingStrategy implements Lifecycle {

  public static final String OBJECT_STORE_SUFFIX = ".store";

  /**
   * Injected by name and replaceable through setObjectStoreManager; the shown code uses it only to
   * build the implicit store.
   */
  @Inject
  @Named("_muleObjectStoreManager")
  private ObjectStoreManager objectStoreManager;

  /**
   * Store used by every cache operation; after initialise it holds the reference, the private
   * store or the implicit one.
   */
  private ObjectStore<CoreEvent> store;
  private ObjectStore<CoreEvent> privateStore;
  private boolean storeSet;
  private String name;
  /**
   * persistent, entryTTL, maxEntries and expirationInterval feed only the implicit store's
   * settings and have no effect when a reference or private store is configured.
   */
  private boolean persistent;
  private int entryTTL;
  private int maxEntries;
  private int expirationInterval;
  /**
   * Set in initialise; decides whether start, stop and dispose are forwarded to the store.
   */
  private boolean isOwnedObjectStore;

  public ObjectStore<CoreEvent> getObjectStore() {
    return store;
  }

  public void setObjectStoreManager(ObjectStoreManager objectStoreManager) {
    this.objectStoreManager = objectStoreManager;
  }

  @Override
  public void setName(String name) {
    super.setName(name);
    this.name = name;
  }

  public void setPersistent(boolean persistent) {
    this.persistent = persistent;
  }

  public void setEntryTTL(int entryTTL) {
    this.entryTTL = entryTTL;
  }

  public void setMaxEntries(int maxEntries) {
    this.maxEntries = maxEntries;
  }

  public void setExpirationInterval(int expirationInterval) {
    this.expirationInterval = expirationInterval;
  }

  public void setObjectStore(ObjectStore<CoreEvent> store) {
    this.storeSet = true;
    this.store = store;
  }

  public void setPrivateObjectStore(ObjectStore<CoreEvent> privateObjectStore) {
    this.privateStore = privateObjectStore;
  }

  private ObjectStore<CoreEvent> createImplicitObjectStore() {
    return objectStoreManager
        .getOrCreateObjectStore(name + OBJECT_STORE_SUFFIX,
                                ObjectStoreSettings.builder()
                                    .persistent(persistent)
                                    .maxEntries(maxEntries)
                                    .entryTtl(entryTTL)
                                    .expirationInterval(expirationInterval)
                                    .build());
  }

  @Override
  public void initialise() throws InitialisationException {
    super.initialise();

    // Ownership is computed before store is reassigned below, because after that store is never
    // null. A private store alone, or no store at all, gives true; a reference alone gives false.
    isOwnedObjectStore = privateStore != null || store == null;
    if (store != null && privateStore != null) {
      throw new InitialisationException(I18nMessageFactory.createStaticMessage("Ambiguous definition of object store, "
          + "both reference and private were configured"), this);
    }
    if (privateStore != null) {
      store = privateStore;
    }
    if (store == null) {
      // With a name of "orders", the implicit store is looked up or created as "orders.store".
      store = createImplicitObjectStore();
    }
    if (isOwnedObjectStore) {
      LifecycleUtils.initialiseIfNeeded(store, true, muleContext);
    }
  }

  @Override
  public void start() throws MuleException {
    super.start();
    if (isOwnedObjectStore) {
      LifecycleUtils.startIfNeeded(store);
    }
  }

  @Override
  public void stop() throws MuleException {
    // The store is stopped before the parent stops, the reverse of the order used in start.
    if (isOwnedObjectStore) {
      LifecycleUtils.stopIfNeeded(store);
    }
    super.stop();
  }

  @Override
  public void dispose() {
    if (isOwnedObjectStore) {
      LifecycleUtils.disposeIfNeeded(store, logger);
    }
  }

  @Override
  protected void store(String key, CoreEvent value) {
    try {
      store.store(key, value);
    } catch (ObjectAlreadyExistsException e) {
      if (logger.isInfoEnabled()) {
        logger.info("An object with the specified key already exists in the object store (" + key + ")");
      }
    } catch (ObjectStoreException e) {
      logger.warn("Unable to store event in cache", e);
    }
  }

  @Override
  protected CoreEvent retrieve(String key) {
    try {
      // A missing key is a normal miss and falls through to return null.
      return store.retrieve(key);
    } catch (ObjectDoesNotExistException e) {
      // Nothing to do
    } catch (ObjectStoreException e) {
      logger.warn("Unable to retrieve object from cache", e);
    } catch (RuntimeException e) {
      logger.warn("Unable to retrieve object from cache. Verify if there is a serialization compatibility problem", e);
      tryInvalidate(key);
    }
    return null;
  }

  @Override
  public void invalidate() {
    // Lists all keys first, then invalidates each under its own lock; a failure to list the keys
    // becomes InvalidateCacheException.
    getKeys(store).forEach(this::invalidate);
  }

  private void tryInvalidate(String key) {
    try {
      invalidate(key);
    } catch (InvalidateCacheException e) {
      logger.warn("Error invalidating key", e);
    }
  }

  private List<String> getKeys(ObjectStore objectStore) {
    try {
      return objectStore.allKeys();
    } catch (ObjectStoreException e) {
      throw new InvalidateCacheException("Unable to invalidate cache", e);
    }
  }

  @Override
  public void invalidate(String key) {
    // The lock comes from the parent class for this key, and unlock sits in finally so a failed
    // removal still releases it.
    Lock lock = getLock(key);
    lock.lock();

    try {
      // Removing a key that is already gone is not treated as an error.
      store.remove(key);
    } catch (ObjectDoesNotExistException e) {
      //ignore
    } catch (ObjectStoreException e) {
      throw new InvalidateCacheException("Error invalidating key", e);
    } finally {
      lock.unlock();
    }
  }

}
