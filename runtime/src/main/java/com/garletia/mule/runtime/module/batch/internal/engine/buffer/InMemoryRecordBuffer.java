package com.garletia.mule.runtime.module.batch.internal.engine.buffer;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.garletia.mule.runtime.module.batch.api.record.Record;
import com.garletia.mule.runtime.module.batch.engine.BatchJobInstanceAdapter;
import com.garletia.mule.runtime.module.batch.engine.transaction.BatchTransactionContext;

import java.util.concurrent.ExecutionException;

import org.mule.runtime.api.exception.MuleRuntimeException;
import org.mule.runtime.api.i18n.I18nMessageFactory;
import org.mule.runtime.api.util.MultiMap;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base class for {@link RecordBuffer} implementations which hold the records in memory and then flush them either when
 * block size is reached or on job termination. This base class will keep one buffer per instance.
 * <p>
 * This class takes care of the assignment between an incoming {@link Record} and its {@link BufferHolder} but defers the
 * record handling up to subclasses.
 */
public abstract class InMemoryRecordBuffer extends AbstractRecordBuffer {

  private static final Logger LOGGER = LoggerFactory.getLogger(InMemoryRecordBuffer.class);

  private final int size;
  private final Cache<BatchJobInstanceAdapter, BufferHolder> holders;

  /**
   * Creates a new instance
   *
   * @param name the buffer name
   * @param size the block size
   */
  public InMemoryRecordBuffer(String name, int size) {
    // Size is the block size; every holder flushes exactly when its count equals it.
    super(name);
    this.size = size;
    // One holder per job instance; concurrency is matched to the processor count to reduce lock
    // contention between instances.
    holders = CacheBuilder.newBuilder()
        .concurrencyLevel(Runtime.getRuntime().availableProcessors())
        .build();
  }

  /**
   * Flushes the records in {@code this} buffer
   *
   * @param jobInstance the records' instance
   * @param records     the records to flush
   */
  protected abstract void doFlush(BatchJobInstanceAdapter jobInstance,
                                  MultiMap<BatchTransactionContext, Record> records);

  /**
   * {@inheritDoc}
   */
  @Override
  public void flush(BatchJobInstanceAdapter jobInstance) {
    BufferHolder holder = getHolder(jobInstance);
    // Snapshot and clear happen under the holder's lock, so records added at the same time go to
    // the next block rather than being lost or flushed twice.
    synchronized (holder.items) {
      if (!holder.items.isEmpty()) {
        MultiMap<BatchTransactionContext, Record> items = holder.items.toImmutableMultiMap();
        holder.items.clear();
        // doFlush runs while the lock is still held, so adds for this instance wait until the
        // flush ends.
        doFlush(jobInstance, items);
      }
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void flushAndForget(BatchJobInstanceAdapter jobInstance) {
    // Locking the holders cache keeps flush and removal together for anyone else who syncs on
    // getHolderLock().
    synchronized (holders) {
      flush(jobInstance);
      forget(jobInstance);
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void forget(BatchJobInstanceAdapter jobInstance) {
    removeHolder(jobInstance);
  }

  protected Object getHolderLock() {
    return holders;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public int add(BatchJobInstanceAdapter jobInstance, BatchTransactionContext ctx, Record record) {
    // The consumer count is raised before buffering, so the record counts as in use even if a
    // flush starts right away.
    record.getCompletionCallback().incrementConsumers();
    return getHolder(jobInstance).add(record, ctx);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public long size(BatchJobInstanceAdapter jobInstance) {
    return getHolder(jobInstance).size();
  }

  private void removeHolder(BatchJobInstanceAdapter jobInstance) {
    holders.invalidate(jobInstance);
  }

  private BufferHolder getHolder(final BatchJobInstanceAdapter jobInstance) {
    try {
      // Creates the holder on first use; a forgotten instance gets a new empty holder on its next
      // access.
      return holders.get(jobInstance, () -> new BufferHolder(jobInstance, size));
    } catch (ExecutionException e) {
      throw new MuleRuntimeException(I18nMessageFactory.createStaticMessage(String.format(
                                                                "Found exception trying to buffer record from instance '%s' of job '%s' on buffer '%s'",
                                                                jobInstance.getId(), jobInstance.getOwnerJobName(), getName())),
                                     e);
    }
  }

  /**
   * A {@link MultiMap} on steroids which counts the number of records in it and triggers a
   * flush once the count reaches a certain {@link #size}
   */
  private class BufferHolder {

    private final BatchJobInstanceAdapter jobInstance;
    private final MultiMap<BatchTransactionContext, Record> items = new MultiMap<>();
    private final int size;

    private BufferHolder(BatchJobInstanceAdapter jobInstance, int size) {
      this.jobInstance = jobInstance;
      this.size = size;
    }

    /**
     * Adds a new {@code item} and returns the current buffer size. If the latter reaches
     * {@link #size}, then the buffer is flushed
     *
     * @param item {@link Record} to add
     * @param ctx  {@link BatchTransactionContext} associated to {@code item}
     * @return Current buffer size
     */
    private int add(Record item, BatchTransactionContext ctx) {
      LOGGER.debug("Adding record to buffer {}", getName());
      MultiMap<BatchTransactionContext, Record> flusheable = null;
      int retVal;
      synchronized (items) {
        items.put(ctx, item);
        // Uses equality, not >=, so each add can reach the limit at most once; with size 3 the
        // third add flushes and returns 0.
        if (items.size() == size) {
          LOGGER.debug("buffer {} has reached {} elements and will be flushed", getName(), size);
          // A copy is flushed so the live map can be cleared and reused straight away.
          flusheable = new MultiMap<>(items);
          items.clear();
        }

        retVal = items.size();
      }

      if (flusheable != null) {
        // Unlike flush(), the flush here runs outside the lock, so other adds are not blocked by
        // the downstream chain.
        doFlush(jobInstance, flusheable);
      }

      return retVal;
    }

    /**
     * @return the current buffer size
     */
    private long size() {
      synchronized (items) {
        return items.size();
      }
    }

    @Override
    public boolean equals(Object obj) {
      // Equality is by job instance only, matching how holders are keyed in the cache.
      return obj != null && obj.getClass().equals(BufferHolder.class) && jobInstance.equals(((BufferHolder) obj).jobInstance);
    }

    @Override
    public int hashCode() {
      return jobInstance.hashCode();
    }
  }
}
