/*
 * Caches events in an object store that is chosen in initialise. The store is either a private
 * store, a referenced store, or an implicit store that the object store manager builds from the
 * name plus ".store" and the persistence, TTL, max-entry and expiration-interval settings.
 * Lifecycle calls reach the store only when the strategy owns it, meaning it is private or
 * implicit. The store and retrieve overrides treat a missing or duplicate key as normal and log
 * other store failures instead of throwing. Invalidation removes keys one at a time while holding
 * the per-key lock from getLock.
 */
package com.garletia.mule.runtime.cache.internal;

import com.garletia.mule.runtime.cache.api.InvalidatableCachingStrategy;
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
 * Uses an ObjectStore to store the responses for later retrieval. The ObjectStore is responsible for the persistence and
 * expiration policies and is configured by the {@link #store} property which can be set simply by referencing the global
 * ObjectStore
 */
public class ObjectStoreCachingStrategy extends AbstractCachingStrategy implements InvalidatableCachingStrategy, Lifecycle {

  public static final String OBJECT_STORE_SUFFIX = ".store";

  /**
   * Used only when initialise must build the implicit store; setObjectStoreManager can supply it
   * without injection.
   */
  @Inject
  @Named("_muleObjectStoreManager")
  private ObjectStoreManager objectStoreManager;

  /**
   * The ObjectStore that should be used to store response information
   */
  private ObjectStore<CoreEvent> store;

  /**
   * The ObjectStore defined privately for this strategy, which is then owned by it.
   */
  private ObjectStore<CoreEvent> privateStore;

  /**
   * Flag used to indicate if the {@link #store} has been configured by the user or not
   */
  private boolean storeSet;

  /**
   * The name used to create the implicit object store when none is configured
   */
  private String name;

  /**
   * These four settings feed only createImplicitObjectStore, so they have no effect when a
   * referenced or private store is configured.
   */
  private boolean persistent;
  private int entryTTL;
  private int maxEntries;
  private int expirationInterval;
  /**
   * Set in initialise and true for private or implicit stores; it gates every lifecycle call, so a
   * referenced store is never initialised, started, stopped or disposed here.
   */
  private boolean isOwnedObjectStore;

  public ObjectStore<CoreEvent> getObjectStore() {
    return store;
  }

  public void setObjectStoreManager(ObjectStoreManager objectStoreManager) {
    this.objectStoreManager = objectStoreManager;
  }

  /**
   * The name is kept here to build the implicit store's name; for example, "cache" yields a store
   * named "cache.store".
   */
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
    storeSet = true;
    this.store = store;
  }

  public void setPrivateObjectStore(ObjectStore<CoreEvent> privateObjectStore) {
    this.privateStore = privateObjectStore;
  }

  /**
   * Because the manager gets or creates by name, two strategies with the same name resolve to the
   * same store; the int settings are widened to long for the builder.
   */
  private ObjectStore<CoreEvent> createImplicitObjectStore() {
    return objectStoreManager.getOrCreateObjectStore(name + OBJECT_STORE_SUFFIX,
                                                     ObjectStoreSettings.builder()
                                                         .persistent(persistent)
                                                         .maxEntries(maxEntries)
                                                         .entryTtl((long) entryTTL)
                                                         .expirationInterval((long) expirationInterval)
                                                         .build());
  }

  @Override
  public void initialise() throws InitialisationException {
    super.initialise();
    // Ownership must be computed before store is reassigned below, because afterwards store is
    // never null; for example, a referenced store only gives false, while nothing configured gives
    // true.
    isOwnedObjectStore = privateStore != null || store == null;
    // A referenced store and a private store cannot both be configured; initialise fails before
    // either one is used.
    if (store != null && privateStore != null) {
      throw new InitialisationException(I18nMessageFactory.createStaticMessage("Ambiguous definition of object store, both reference "
          + "and private were configured"), this);
    }
    if (privateStore != null) {
      store = privateStore;
    }
    if (store == null) {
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
    // The owned store is stopped before the parent stops, which reverses the order used in start.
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

  /**
   * On a duplicate key the existing entry stays and the new event is dropped with only an info
   * log; any other store error is logged as a warning and the caller is not told.
   */
  @Override
  protected void store(String key, CoreEvent value) {
    try {
      this.store.store(key, value);
    } catch (ObjectAlreadyExistsException e) {
      if (logger.isInfoEnabled()) {
        logger.info("An object with the specified key already exists in the object store (" + key + ")");
      }
    } catch (ObjectStoreException e) {
      logger.warn("Unable to store event in cache", e);
    }
  }

  /**
   * Returns null on a miss, on a store error, or on a runtime failure while reading; only the last
   * case also evicts the key, so later lookups miss instead of failing again.
   */
  @Override
  protected CoreEvent retrieve(String key) {
    try {
      return this.store.retrieve(key);
    } catch (ObjectDoesNotExistException e) {
      // ignore
    } catch (ObjectStoreException e) {
      logger.warn("Unable to retrieve object from cache", e);
    } catch (RuntimeException e) {
      logger.warn("Unable to retrieve object from cache. Verify if there is a serialization compatibility problem", e);
      // tryInvalidate swallows the invalidation error, so retrieve still returns null when removal
      // fails.
      tryInvalidate(key);
    }
    return null;
  }

  /**
   * Clears the cache from a snapshot of the keys; if listing fails, it throws
   * InvalidateCacheException, and a failing removal stops the loop with the same exception.
   */
  @Override
  public void invalidate() {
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

  /**
   * Holds the key's lock during removal and releases it in finally; a key that is already gone is
   * ignored, so invalidating twice is harmless.
   */
  @Override
  public void invalidate(String key) {
    Lock lock = getLock(key);
    lock.lock();
    try {
      store.remove(key);
    } catch (ObjectDoesNotExistException e) {
      // ignore
    } catch (ObjectStoreException e) {
      throw new InvalidateCacheException("Error invalidating key", e);
    } finally {
      lock.unlock();
    }
  }

}
