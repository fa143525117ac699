/*
 * Keeps one in-memory buffer of records per job instance, keyed by transaction context, and hands
 * full blocks to doFlush in a subclass. add puts a record into the job's holder and flushes
 * automatically when the holder reaches the block size. flush drains whatever is pending, and
 * forget discards the job's holder. Holders live in a Guava cache that is created lazily by
 * getHolder. Each holder's multimap is locked per holder, while flushAndForget locks the cache
 * itself, which subclasses share through getHolderLock.
 */
package com.garletia.mule.runtime.module.batch.internal.engine.buffer;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.Multimap;
import com.garletia.mule.runtime.module.batch.api.record.Record;
import com.garletia.mule.runtime.module.batch.engine.BatchJobInstanceAdapter;
import com.garletia.mule.runtime.module.batch.engine.transaction.BatchTransactionContext;

import java.util.concurrent.ExecutionException;

import org.mule.runtime.api.exception.MuleRuntimeException;
import org.mule.runtime.api.i18n.I18nMessageFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A base implementation for {@link RecordBuffer} which will buffer the records in-memory for later pass them to some method
 * defined in {@link #doFlush(BatchJobInstanceAdapter, Multimap)}
 */
public abstract class InMemoryRecordBuffer extends AbstractRecordBuffer
{

    private static Logger LOGGER = LoggerFactory.getLogger(InMemoryRecordBuffer.class);

    /**
     * Block size. A holder flushes when its count reaches exactly this value, so a value of zero
     * or below never triggers an automatic flush.
     */
    private final int size;
    /**
     * Only a concurrency level is set, with no size or expiry limit, so entries leave only when
     * forget invalidates them.
     */
    private final Cache<BatchJobInstanceAdapter, BufferHolder> holders;

    /**
     * Creates a new instance
     *
     * @param name the buffer's name
     * @param size the size of the block to flush
     */
    public InMemoryRecordBuffer(String name, int size)
    {
        super(name);
        this.size = size;
        this.holders = CacheBuilder.newBuilder()
                .concurrencyLevel(Runtime.getRuntime().availableProcessors())
                .build();
    }

    /**
     * Does the actual flushing
     *
     * @param jobInstance the job instance related to the records
     * @param records     the records to flush
     */
    protected abstract void doFlush(BatchJobInstanceAdapter jobInstance, Multimap<BatchTransactionContext, Record> records);

    /**
     * {@inheritDoc}
     */
    @Override
    public void flush(BatchJobInstanceAdapter jobInstance)
    {
        // Creates an empty holder if the job has none yet, so flushing an unknown job is a no-op.
        BufferHolder holder = getHolder(jobInstance);

        synchronized(holder.items)
        {
            if (!holder.items.isEmpty())
            {
                // Copies the items, clears them, then calls doFlush while still holding the items
                // lock. Concurrent adds for this job wait until doFlush returns.
                Multimap<BatchTransactionContext, Record> items = ImmutableMultimap.copyOf(holder.items);
                holder.items.clear();
                doFlush(jobInstance, items);
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void flushAndForget(BatchJobInstanceAdapter jobInstance)
    {
        // Locking the holder cache keeps flush and forget together, with no gap between them. Java
        // monitors are reentrant, so subclasses that lock getHolderLock again inside forget do not
        // block.
        synchronized(holders)
        {
            flush(jobInstance);
            forget(jobInstance);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void forget(BatchJobInstanceAdapter jobInstance)
    {
        removeHolder(jobInstance);
    }

    /**
     * @return an object to be used as lock for synchronizing flush and forget operations.
     */
    protected Object getHolderLock()
    {
        return holders;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int add(BatchJobInstanceAdapter jobInstance, BatchTransactionContext ctx, Record record)
    {
        // Registers one more consumer on the record's completion callback before it is buffered.
        // The return value is the holder's count after the add, which is zero when the add
        // triggered a flush.
        record.getCompletionCallback().incrementConsumers();
        return getHolder(jobInstance).add(record, ctx);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public long size(BatchJobInstanceAdapter jobInstance)
    {
        return getHolder(jobInstance).size();
    }

    private void removeHolder(BatchJobInstanceAdapter jobInstance)
    {
        holders.invalidate(jobInstance);
    }

    private BufferHolder getHolder(final BatchJobInstanceAdapter jobInstance)
    {
        try
        {
            // Cache.get creates at most one holder per job, even under concurrent calls. A failing
            // loader is wrapped below with the job id, job name and buffer name.
            return holders.get(jobInstance, () -> new BufferHolder(jobInstance, size));
        }
        catch (ExecutionException e)
        {
            throw new MuleRuntimeException(I18nMessageFactory.createStaticMessage(String.format("Found exception trying to buffer record from instance '%s' of job '%s' on buffer '%s'", jobInstance.getId(), jobInstance.getOwnerJobName(), getName())), e);
        }
    }

    /**
     * Per-job state: the pending records, grouped by transaction context, plus the block size that
     * was used when the holder was created.
     */
    private class BufferHolder
    {

        private final BatchJobInstanceAdapter jobInstance;
        private final Multimap<BatchTransactionContext, Record> items = ArrayListMultimap.create();
        private final int size;

        private BufferHolder(BatchJobInstanceAdapter jobInstance, int size)
        {
            this.jobInstance = jobInstance;
            this.size = size;
        }

        private int add(Record item, BatchTransactionContext ctx)
        {
            if (LOGGER.isDebugEnabled())
            {
                LOGGER.debug("Adding record to buffer " + getName());
            }
            Multimap<BatchTransactionContext, Record> flusheable = null;
            int retVal;

            synchronized(items)
            {
                items.put(ctx, item);
                // For example, with size 3 the third add copies the three records, clears the
                // buffer, and returns 0.
                if (items.size() == size)
                {
                    if (LOGGER.isDebugEnabled())
                    {
                        LOGGER.debug(String.format("buffer %s has reached %d elements and will be flushed", getName(), size));
                    }

                    flusheable = ArrayListMultimap.create(items);
                    items.clear();
                }

                retVal = items.size();
            }

            // The block was copied under the lock, but doFlush runs outside it, so other adds can
            // proceed during a size-triggered flush.
            if (flusheable != null)
            {
                doFlush(jobInstance, flusheable);
            }

            return retVal;
        }

        private long size()
        {
            synchronized(items)
            {
                return items.size();
            }
        }

        @Override
        public boolean equals(Object obj)
        {
            // Holders are equal only if they have exactly this class and equal job instances;
            // hashCode follows the same job instance.
            if (obj != null && obj.getClass().equals(BufferHolder.class))
            {
                BufferHolder other = (BufferHolder) obj;
                return jobInstance.equals(other.jobInstance);
            }
            return false;
        }

        @Override
        public int hashCode()
        {
            return jobInstance.hashCode();
        }
    }
}
