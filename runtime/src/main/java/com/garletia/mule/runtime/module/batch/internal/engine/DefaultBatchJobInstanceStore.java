/*
 * Persists batch job instances and their failed records in stores taken from the local object
 * store manager, and keeps an in-memory list of the instances whose status is EXECUTING. Each
 * store access runs under a lock named after the owning job, so all instances of one job share it.
 * Writes go through doStore, which serializes the instance, refreshes the executing cache from a
 * deserialized copy and notifies listeners when the status changed. initialise must run before any
 * store access because it sets the store manager and wraps the serializer. start then fills the
 * cache.
 */
package com.garletia.mule.runtime.module.batch.internal.engine;

import static com.garletia.mule.runtime.module.batch.api.extension.structure.BatchJobInstanceStatus.EXECUTING;
import static java.lang.String.format;
import static org.mule.runtime.api.store.ObjectStoreSettings.unmanagedPersistent;

import com.garletia.mule.runtime.module.batch.BatchProcessingListener;
import com.garletia.mule.runtime.module.batch.api.BatchJob;
import com.garletia.mule.runtime.module.batch.api.extension.structure.BatchJobInstance;
import com.garletia.mule.runtime.module.batch.api.extension.structure.BatchJobInstanceStatus;
import com.garletia.mule.runtime.module.batch.engine.BatchEngine;
import com.garletia.mule.runtime.module.batch.engine.BatchJobInstanceAdapter;
import com.garletia.mule.runtime.module.batch.engine.BatchJobInstanceStore;
import com.garletia.mule.runtime.module.batch.internal.BaseBatchProcessingListenerOwner;
import com.garletia.mule.runtime.module.batch.internal.streaming.SerializerAwareObjectStoreProducer;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Lock;

import org.mule.runtime.api.exception.MuleException;
import org.mule.runtime.api.exception.MuleRuntimeException;
import org.mule.runtime.api.i18n.I18nMessageFactory;
import org.mule.runtime.api.lifecycle.Initialisable;
import org.mule.runtime.api.lifecycle.InitialisationException;
import org.mule.runtime.api.lifecycle.Startable;
import org.mule.runtime.api.serialization.ObjectSerializer;
import org.mule.runtime.api.store.ObjectDoesNotExistException;
import org.mule.runtime.api.store.ObjectStore;
import org.mule.runtime.api.store.ObjectStoreException;
import org.mule.runtime.api.store.ObjectStoreManager;
import org.mule.runtime.api.store.ObjectStoreSettings;
import org.mule.runtime.core.api.MuleContext;
import org.mule.runtime.core.api.streaming.iterator.Consumer;
import org.mule.runtime.core.api.streaming.iterator.ConsumerStreamingIterator;
import org.mule.runtime.core.api.streaming.iterator.ListConsumer;
import org.mule.runtime.core.api.streaming.iterator.Producer;
import org.mule.runtime.core.internal.context.DefaultMuleContext;
import org.mule.runtime.core.internal.streaming.object.iterator.SimpleConsumer;
import org.mule.runtime.core.internal.util.UUID;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Default implementation for the {@link BatchJobInstanceStore} interface based on mule's {@link ObjectStore} mechanism
 * <p/>
 * Each instance of {@link BatchJob} is stored in a separated {@link ObjectStore} and the failed records are stored as well in a
 * particular {@link ObjectStore} for each {@link BatchJobInstance}.
 * <p/>
 * When this class is started it will preserve all the {@link BatchJobInstance} in the store with status
 * {@link BatchJobInstanceStatus#EXECUTING} in the {@link #executingInstances} cache, it's important to notice that this cache
 * interface is modified when a new instance is created and when the status of an instance update, any direct modification of it
 * won't affect the store.
 * <p/>
 * This cache is all going to be loaded when this object lifecycle get started.
 */
public class DefaultBatchJobInstanceStore extends BaseBatchProcessingListenerOwner
    implements BatchJobInstanceStore, Initialisable, Startable {

  private static final Logger LOGGER = LoggerFactory.getLogger(DefaultBatchJobInstanceStore.class);
  /**
   * Prefixes every lock name with this class's canonical name, which keeps these locks apart from
   * other names handed to the lock factory.
   */
  private static final String LOCK_PREFIX = DefaultBatchJobInstanceStore.class.getCanonicalName() + "-";

  @Inject
  private MuleContext muleContext;

  private ObjectStoreManager objectStoreManager;
  /**
   * Each access holds this collection's own monitor. It holds deserialized copies, not the objects
   * that callers passed in.
   */
  private final Collection<BatchJobInstanceAdapter> executingInstances = new HashSet<>();
  /**
   * Caches instance stores by store name. ConcurrentHashMap.computeIfAbsent creates each store at
   * most once per key.
   */
  private final Map<String, ObjectStore<byte[]>> instanceStores = new ConcurrentHashMap<>();

  @Inject
  private BatchEngine batchEngine;

  /**
   * initialise replaces the injected serializer with a LegacyAwareObjectSerializerWrapper around
   * it, and every later read and write uses the wrapper.
   */
  @Inject
  @Named("kryo.serializer")
  private ObjectSerializer serializer;

  @Inject
  private BatchLockFactory lockFactory;

  private ObjectStore<byte[]> getInstanceObjectStore(BatchJobInstance jobInstance) {
    return getInstanceObjectStore(jobInstance.getOwnerJobName());
  }

  private ObjectStore<byte[]> getInstanceObjectStore(String jobName) {
    // Example: a job named orders maps to the key BATCH-orders-INSTANCE-STORE, which serves as
    // both the cache key and the store name.
    String key = format("BATCH-%s-INSTANCE-STORE", jobName);

    return instanceStores.computeIfAbsent(key, k -> objectStoreManager.createObjectStore(key,
                                                                                        ObjectStoreSettings.unmanagedPersistent()));
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void store(BatchJobInstanceAdapter jobInstance) {
    // Throws IllegalStateException if the id is already stored for this job.
    doStore(jobInstance, false);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void update(BatchJobInstanceAdapter jobInstance) {
    // Replaces any existing entry for the id, and stores the instance as new when none exists.
    doStore(jobInstance, true);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean remove(BatchJobInstance jobInstance) {
    ObjectStore<byte[]> store = getInstanceObjectStore(jobInstance);
    String key = jobInstance.getId();

    final Lock lock = getLock(jobInstance);
    lock.lock();
    try {
      try {
        // Returns true even when the id was never stored. It returns false only when the store
        // reports the object missing at removal, and other store failures become a
        // MuleRuntimeException.
        if (store.contains(key)) {
          store.remove(key);
        }
        return true;
      } catch (ObjectDoesNotExistException e) {
        return false;
      } catch (ObjectStoreException e) {
        throw new MuleRuntimeException(e);
      }
    } finally {
      lock.unlock();
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Iterator<com.garletia.mule.runtime.module.batch.api.record.Record> getFailedRecords(BatchJobInstanceAdapter jobInstance) {
    // The job lock covers only the construction of the iterator over the failed-records store.
    final Lock lock = getLock(jobInstance);
    lock.lock();
    try {
      ObjectStore<byte[]> failedObjectStore = getFailedRecordsObjectStore(jobInstance);
      Consumer<com.garletia.mule.runtime.module.batch.api.record.Record> consumer =
          new ListConsumer<>(new SerializerAwareObjectStoreProducer<>(failedObjectStore, serializer));
      return new ConsumerStreamingIterator<>(consumer);
    } finally {
      lock.unlock();
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void clearFailedRecords(BatchJobInstanceAdapter jobInstance) {
    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug(String.format("Removing failed records for instance %s of job %s", jobInstance.getId(),
                                 jobInstance.getOwnerJobName()));
    }

    final Lock lock = getLock(jobInstance);
    lock.lock();
    try {
      ObjectStore<byte[]> failedObjectStore = getFailedRecordsObjectStore(jobInstance);
      try {
        // A failed clear is logged and swallowed, so callers are not told whether any records
        // remain.
        failedObjectStore.clear();
      } catch (ObjectStoreException e) {
        LOGGER.error(String.format("Could not remove failed records from instace %s of batch job %s", jobInstance.getId(),
                                   jobInstance.getOwnerJobName()),
                     e);
      }
    } finally {
      lock.unlock();
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void storeFailedRecords(BatchJobInstanceAdapter jobInstance,
                                 Collection<com.garletia.mule.runtime.module.batch.api.record.Record> records) {
    // An empty collection returns before the lock is taken or the store is touched.
    if (records.isEmpty()) {
      return;
    }

    final Lock lock = getLock(jobInstance);
    lock.lock();
    try {
      ObjectStore<byte[]> failedObjectStore = getFailedRecordsObjectStore(jobInstance);
      // The whole collection is serialized as one entry under a fresh UUID key, so each call adds
      // exactly one entry however many records it holds.
      failedObjectStore.store(UUID.getUUID(), serializer.getInternalProtocol().serialize(records));
    } catch (ObjectStoreException e) {
      throw new MuleRuntimeException(I18nMessageFactory.createStaticMessage(format("Exception found while flushing %d records of instance %s from job %s to failed records objectStore",
                                                  records.size(), jobInstance.getId(), jobInstance.getOwnerJobName())),
                           e);
    } finally {
      lock.unlock();
    }
  }

  private void updateExecutionPool(BatchJobInstanceAdapter jobInstance) throws ObjectStoreException {
    synchronized (executingInstances) {
      // Removing first and re-adding only for EXECUTING keeps at most one equal entry per instance
      // and drops instances that left that status. Listeners get onExecutableStateTransition on
      // every store or update that leaves an instance EXECUTING, not only when it enters that
      // status.
      executingInstances.remove(jobInstance);

      if (jobInstance.getStatus() == EXECUTING) {
        executingInstances.add(jobInstance);

        for (BatchProcessingListener listener : getListeners(jobInstance)) {
          listener.onExecutableStateTransition(jobInstance);
        }
      }
    }
  }

  @Override
  public BatchJobInstanceAdapter getJobInstance(String jobName, String jobInstanceId) {
    final Lock lock = getLock(jobName);
    lock.lock();
    try {
      // Returns null when the job's store holds no instance with that id.
      return doRetrieve(getInstanceObjectStore(jobName), jobInstanceId);
    } finally {
      lock.unlock();
    }
  }

  @Override
  public <T extends BatchJobInstance> Iterator<T> getJobInstances(String jobName) {
    final Lock lock = getLock(jobName);
    lock.lock();
    try {
      ObjectStore<byte[]> objectStore = getInstanceObjectStore(jobName);
      // Stored instances are deserialized through the wrapped serializer. The job lock is held
      // only while the iterator is built.
      Producer<T> producer = new SerializerAwareObjectStoreProducer<>(objectStore, serializer);

      Consumer<T> consumer = new SimpleConsumer<>(producer);
      return new ConsumerStreamingIterator<>(consumer);
    } finally {
      lock.unlock();
    }
  }

  @Override
  public List<BatchJobInstanceAdapter> getExecutingInstances() throws MuleException {
    synchronized (executingInstances) {
      // Returns a copy, so callers can iterate without holding the monitor, and changes to the
      // list do not reach the cache.
      return new ArrayList<>(executingInstances);
    }
  }

  private void loadExecutingInstancesCache() {
    synchronized (executingInstances) {
      // Rebuilt from scratch by scanning every job the batch engine knows. Each getJobInstances
      // call takes that job's lock while the cache monitor is held.
      executingInstances.clear();
      for (BatchJob job : batchEngine.getBatchJobs()) {
        Iterator<BatchJobInstanceAdapter> it = getJobInstances(job.getName());
        while (it.hasNext()) {
          BatchJobInstanceAdapter jobInstance = it.next();
          if (jobInstance.getStatus() == EXECUTING) {
            executingInstances.add(jobInstance);
          }
        }
      }
    }
  }

  private Lock getLock(BatchJobInstance jobInstance) {
    return getLock(jobInstance.getOwnerJobName());
  }

  private Lock getLock(String jobName) {
    // Example: job orders gets the name LOCK_PREFIX followed by BATCH-INSTANCE-LOCK-orders. The
    // name depends only on the job, so the lock is shared by all of that job's instances.
    return lockFactory.createLock(format("%sBATCH-INSTANCE-LOCK-%s", LOCK_PREFIX, jobName));
  }

  private String getFailedRecordsObjectStoreName(BatchJobInstance jobInstance) {
    // Example: instance 42 of job orders uses the store named
    // BATCH-orders-INSTANCE-42-FAILED-RECORDS.
    return format("BATCH-%s-INSTANCE-%s-FAILED-RECORDS", jobInstance.getOwnerJobName(), jobInstance.getId());
  }

  private void doStore(BatchJobInstanceAdapter jobInstance, boolean overwrite) {
    final String id = jobInstance.getId();
    final ObjectStore<byte[]> store = getInstanceObjectStore(jobInstance);
    boolean stateChange = false;
    final Lock lock = getLock(jobInstance);

    lock.lock();
    try {
      // stateChange becomes true for a new id, or when the previously stored status differs from
      // the new one. The previous entry is removed from the store before it is deserialized for
      // the comparison.
      if (store.contains(id)) {
        if (overwrite) {
          final BatchJobInstanceAdapter previous = serializer.getInternalProtocol().deserialize(store.remove(id));
          stateChange = previous.getStatus() != jobInstance.getStatus();
        } else {
          // Thrown while stateChange is still false, so a rejected duplicate fires no status
          // notification.
          throw new IllegalStateException(format("Id %s is already present in store", id));
        }
      } else {
        stateChange = true;
      }
      final byte[] serialized = serializer.getInternalProtocol().serialize(jobInstance);
      store.store(id, serialized);
      // The cache receives a copy deserialized from the stored bytes rather than the caller's
      // object, so later changes by the caller do not reach the cache.
      updateExecutionPool(serializer.getInternalProtocol().<BatchJobInstanceAdapter>deserialize(serialized));
    } catch (ObjectStoreException e) {
      throw new RuntimeException(format("Could not store job instance %s", id), e);
    } finally {
      lock.unlock();
      // Listeners are notified only after the lock is released, so their callbacks never run while
      // this job's lock is held.
      if (stateChange) {
        fireStatusChangeNotification(jobInstance);
      }
    }
  }

  private void fireStatusChangeNotification(BatchJobInstanceAdapter jobInstance) {
    for (BatchProcessingListener listener : getListeners(jobInstance)) {
      listener.onJobInstanceStateChange(jobInstance);
    }
  }

  private <T> T doRetrieve(ObjectStore<byte[]> store, String id) {
    try {
      // A missing id yields null. Other store failures are wrapped in a RuntimeException.
      return serializer.getInternalProtocol().deserialize(store.retrieve(id));
    } catch (ObjectDoesNotExistException e) {
      return null;
    } catch (ObjectStoreException e) {
      throw new RuntimeException(format("unexpected exception found retrieving id %s", id), e);
    }
  }

  @Override
  public void initialise() throws InitialisationException {
    // The injected context must be a DefaultMuleContext, because the local object store manager is
    // read through that class.
    this.objectStoreManager = ((DefaultMuleContext) muleContext).getLocalObjectStoreManager();
    this.serializer = new LegacyAwareObjectSerializerWrapper(serializer);
  }

  @Override
  public void start() throws MuleException {
    // Depends on initialise having run first, since the scan reads stores through the manager and
    // wrapped serializer that initialise sets.
    loadExecutingInstancesCache();
  }

  /**
   * Returns an <b>unmanaged</b> {@link ObjectStore}
   */
  private ObjectStore<byte[]> getFailedRecordsObjectStore(BatchJobInstance jobInstance) {
    // Unlike instance stores, failed-record stores are not cached in instanceStores. Each call
    // asks the manager through getOrCreateObjectStore.
    return objectStoreManager.getOrCreateObjectStore(getFailedRecordsObjectStoreName(jobInstance),
                                                     unmanagedPersistent());
  }

}
