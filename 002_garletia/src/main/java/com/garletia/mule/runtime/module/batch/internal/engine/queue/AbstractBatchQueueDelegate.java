/*
 * Serializes whole blocks of records into single byte arrays and moves them through a persistent
 * queue obtained from the batch transaction context, with subclasses supplying only the queue name
 * through buildQueueName. The first getQueue call for a name configures that queue on the
 * QueueManager; later calls only look it up through the context. The dispatch, poll, size and
 * iterator methods first check that the Mule context is started, rolling the context back and
 * throwing if it is not. dispatchAndCommit joins dispatch to a BatchContextTransactionManager,
 * committing on success and handing the records to its rollback on a MuleException.
 */
package com.garletia.mule.runtime.module.batch.internal.engine.queue;

import static java.lang.String.format;
import static java.util.Collections.newSetFromMap;
import static org.mule.runtime.api.i18n.I18nMessageFactory.createStaticMessage;
import static org.mule.runtime.core.api.config.QueueProfile.newInstanceWithPersistentQueueStore;

import com.garletia.mule.runtime.module.batch.api.record.Record;
import com.garletia.mule.runtime.module.batch.engine.BatchJobInstanceAdapter;
import com.garletia.mule.runtime.module.batch.engine.buffer.BatchContextTransactionManager;
import com.garletia.mule.runtime.module.batch.engine.queue.BatchQueueDelegate;
import com.garletia.mule.runtime.module.batch.engine.transaction.BatchTransactionContext;
import com.garletia.mule.runtime.module.batch.internal.streaming.SerializationAwareQueueProducer;
import com.garletia.mule.runtime.module.batch.util.BatchUtils;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.mule.runtime.api.exception.DefaultMuleException;
import org.mule.runtime.api.exception.MuleException;
import org.mule.runtime.api.exception.MuleRuntimeException;
import org.mule.runtime.api.lifecycle.InitialisationException;
import org.mule.runtime.api.serialization.ObjectSerializer;
import org.mule.runtime.api.serialization.SerializationException;
import org.mule.runtime.core.api.MuleContext;
import org.mule.runtime.core.api.config.QueueProfile;
import org.mule.runtime.core.api.streaming.iterator.Consumer;
import org.mule.runtime.core.api.streaming.iterator.ConsumerStreamingIterator;
import org.mule.runtime.core.api.streaming.iterator.Producer;
import org.mule.runtime.core.api.util.queue.Queue;
import org.mule.runtime.core.api.util.queue.QueueManager;
import org.mule.runtime.core.internal.streaming.object.iterator.SimpleConsumer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base implementation for {@link BatchQueueDelegate}, which uses
 * an {@link ObjectSerializer}
 * when enqueuing/dequeuing {@link Record records}.
 * <p>
 * The queue name is resolved lazily when {@link #getQueueName()}
 * is called for the first time.
 */
public abstract class AbstractBatchQueueDelegate implements BatchQueueDelegate {

  private static final Logger logger = LoggerFactory.getLogger(AbstractBatchQueueDelegate.class);
  /**
   * Null until the first getQueueName call, which stores the buildQueueName result and returns it
   * from then on.
   */
  private String name;
  /**
   * One timeout bounds both how long dispatch waits for offer to accept a block and how long poll
   * waits for one to arrive.
   */
  private final long queueTimeout;
  private final QueueManager queueManager;
  private final ObjectSerializer serializer;
  private final QueueProfile queueProfile;
  /**
   * Backed by a ConcurrentHashMap, so add returns true for a given name only once, which limits
   * configureQueue to one call per queue name for this delegate.
   */
  private final Set<String> configuredQueueNames;
  private final MuleContext muleContext;
  protected final BatchJobInstanceAdapter jobInstance;

  /**
   * Creates a new instance
   *
   * @param jobInstance  the {@link BatchJobInstanceAdapter} for which the queue is being accessed
   * @param queueTimeout the amount of time to wait
   *                     for a dispatch to succeed or a poll
   *                     to retrieve a record
   * @param queueManager mule's {@link QueueManager}
   * @param serializer   a serializer used to persist {@link Record records} into queues
   * @param muleContext  the mule context
   */
  public AbstractBatchQueueDelegate(BatchJobInstanceAdapter jobInstance,
                                    QueueManager queueManager,
                                    long queueTimeout,
                                    ObjectSerializer serializer,
                                    MuleContext muleContext) {
    this.jobInstance = jobInstance;
    this.queueManager = queueManager;
    this.queueTimeout = queueTimeout;
    this.serializer = serializer;
    this.muleContext = muleContext;
    // Each delegate gets its own profile backed by a persistent queue store, used only to
    // configure its queue in getQueue.
    queueProfile = newInstanceWithPersistentQueueStore();
    configuredQueueNames = newSetFromMap(new ConcurrentHashMap<>());
  }

  private void assertMuleStarted(BatchTransactionContext ctx) {
    if (!muleContext.isStarted()) {
      // The context is rolled back before throwing, so a stopping runtime does not leave the
      // transaction open.
      BatchUtils.rollback(ctx);
      throw new IllegalStateException(format(
                                             "Mule Context is Stopped or stopping. Execution context '%s' for instance '%s' of job '%s' has been rolled back",
                                             ctx.getId(),
                                             ctx.getJobInstance().getId(),
                                             ctx.getJob().getName()));
    }
  }

  @Override
  public void dispatch(BatchTransactionContext ctx, Collection<Record> records) throws MuleException {
    assertMuleStarted(ctx);
    // Null or empty input returns before getQueue, so no queue is configured and nothing is
    // offered, though the started check has already run.
    if (records == null || records.isEmpty()) {
      return;
    }

    Queue queue = getQueue(ctx);

    try {
      // The whole collection becomes one queue element, so one dispatch of, say, 100 records adds
      // 1 to queue.size(), and poll later returns the block as a list.
      byte[] bytes = serializer.getInternalProtocol().serialize(records);
      // offer returns false once queueTimeout passes without room; the message reports how many
      // blocks were already queued at that point.
      if (!queue.offer(bytes, queueTimeout)) {
        throw new DefaultMuleException(createStaticMessage(format("Could not dispatch records to batch queue %s (%d elements already queued)",
                                                                  queue.getName(), queue.size())));
      }

    } catch (SerializationException e) {
      throw new DefaultMuleException(format("Could not dispatch records to batch queue %s due to Serialization Exception",
                                            ctx.getJobInstance().getQueueName()),
                                     e);
    } catch (InterruptedException e) {
      // Restores the interrupt flag that catching InterruptedException cleared, so callers can
      // still see it.
      Thread.currentThread().interrupt();
      throw new DefaultMuleException(format("Could not dispatch records to batch queue %s due to Thread interruption Exception",
                                            ctx.getJobInstance().getQueueName()),
                                     e);
    }

    if (logger.isDebugEnabled()) {
      logger.debug(format("dispatched %d records to Batch Queue %s", records.size(), ctx.getJobInstance().getQueueName()));
    }
  }

  @Override
  public void dispatchAndCommit(BatchTransactionContext ctx, BatchJobInstanceAdapter jobInstance, List<Record> records,
                                BatchContextTransactionManager manager) {
    try {
      // Serialization, timeout and interruption failures all surface here as MuleException; the
      // IllegalStateException from assertMuleStarted and a MuleRuntimeException from getQueue are
      // not caught and propagate.
      dispatch(ctx, records);
      // Commit runs only after the block was accepted by the queue.
      manager.commit(ctx);
    } catch (MuleException e) {
      // The records are passed along so the manager can act on the exact block that failed.
      manager.rollback(ctx, jobInstance, records, e);
    }
  }

  @Override
  public List<Record> poll(BatchTransactionContext ctx) throws MuleException {
    assertMuleStarted(ctx);
    Queue queue = getQueue(ctx);

    try {
      // Returns null when nothing arrives within queueTimeout; otherwise the bytes are
      // deserialized back into one block.
      byte[] bytes = (byte[]) queue.poll(queueTimeout);
      return bytes == null ? null : (List<Record>) serializer.getInternalProtocol().deserialize(bytes);
    } catch (InterruptedException e) {
      throw new DefaultMuleException(format("Thread interrupted while trying to read from queue %s", queue.getName()), e);
    }
  }

  @Override
  public long size(BatchTransactionContext ctx) throws MuleException {
    assertMuleStarted(ctx);
    Queue queue = getQueue(ctx);
    // Counts queued blocks, not records: three dispatched blocks of 50 records give 3.
    return queue != null ? queue.size() : 0;
  }

  @Override
  public Iterator<List<Record>> iterator(BatchTransactionContext ctx) throws MuleException {
    assertMuleStarted(ctx);

    // The producer is given both the queue and the serializer, and the consumer and iterator wrap
    // it so callers iterate over record blocks.
    Producer<List<Record>> producer = new SerializationAwareQueueProducer<>(getQueue(ctx), serializer);
    Consumer<List<Record>> consumer = new SimpleConsumer<>(producer);

    return new ConsumerStreamingIterator<>(consumer);
  }

  @Override
  public void dispose(BatchTransactionContext ctx) {
    // No started check here, so disposal still runs while the runtime is stopping; any failure is
    // logged instead of rethrown.
    try {
      getQueue(ctx).dispose();
    } catch (Exception e) {
      logger.error(format("Exception found while trying to dispose queue %s for instance '%s' of job '%s",
                          getQueueName(), ctx.getJobInstance().getId(), ctx.getJobInstance().getOwnerJobName()),
                   e);
    }
  }

  private Queue getQueue(BatchTransactionContext ctx) {
    String queueName = getQueueName();
    // Configuration happens before the queue is fetched from the context, so the first use of a
    // name registers it with the QueueManager.
    if (configuredQueueNames.add(queueName)) {
      try {
        queueProfile.configureQueue(queueName, queueManager);
      } catch (InitialisationException e) {
        throw new MuleRuntimeException(createStaticMessage("Could not configure queue " + queueName), e);
      }
    }

    // The queue is resolved through the transaction context, so offers and polls go through that
    // context.
    return ctx.getQueue(queueName);
  }

  @Override
  public final String getQueueName() {
    // The name is built on first use rather than in the constructor, so buildQueueName is not
    // invoked during construction.
    if (name == null) {
      name = buildQueueName();
    }

    return name;
  }

  /**
   * @return the name to use for the queue
   */
  protected abstract String buildQueueName();

}
