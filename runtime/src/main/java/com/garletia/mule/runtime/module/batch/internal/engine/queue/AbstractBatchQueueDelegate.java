/*
 * Stores and reads blocks of records on one persistent Mule queue per delegate, whose name
 * subclasses supply through buildQueueName and which is cached on first use. Each block is
 * serialized as a whole into a byte array with the serializer's internal protocol and offered with
 * queueTimeout. Blocks are read back by poll or by a streaming iterator that deserializes each
 * entry. Queues are obtained through the transaction context. Every operation except dispose first
 * checks that the Mule context is started, rolling ctx back and throwing IllegalStateException if
 * not. dispatchAndCommit pairs dispatch with the transaction manager's commit or rollback
 * callbacks.
 */
package com.garletia.mule.runtime.module.batch.internal.engine.queue;

import static java.lang.String.format;

import com.garletia.mule.runtime.module.batch.api.record.Record;
import com.garletia.mule.runtime.module.batch.engine.BatchJobInstanceAdapter;
import com.garletia.mule.runtime.module.batch.engine.buffer.BatchContextTransactionManager;
import com.garletia.mule.runtime.module.batch.engine.queue.BatchQueueDelegate;
import com.garletia.mule.runtime.module.batch.engine.transaction.BatchTransactionContext;
import com.garletia.mule.runtime.module.batch.internal.streaming.SerializationAwareQueueProducer;
import com.garletia.mule.runtime.module.batch.util.BatchUtils;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.mule.runtime.api.exception.DefaultMuleException;
import org.mule.runtime.api.exception.MuleException;
import org.mule.runtime.api.exception.MuleRuntimeException;
import org.mule.runtime.api.i18n.I18nMessageFactory;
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

public abstract class AbstractBatchQueueDelegate implements BatchQueueDelegate {

  private static final Logger logger = LoggerFactory.getLogger(AbstractBatchQueueDelegate.class);

  /**
   * Filled in lazily by getQueueName, not at construction.
   */
  private String name;
  private final long queueTimeout;
  private final QueueManager queueManager;
  private final ObjectSerializer serializer;
  private final QueueProfile queueProfile;
  /**
   * Concurrent set of queue names already configured on the queue manager, so each name is
   * configured at most once by this delegate.
   */
  private final Set<String> configuredQueueNames;
  private final MuleContext muleContext;

  protected final BatchJobInstanceAdapter jobInstance;

  public AbstractBatchQueueDelegate(BatchJobInstanceAdapter jobInstance, QueueManager queueManager, long queueTimeout,
                                    ObjectSerializer serializer, MuleContext muleContext) {
    this.jobInstance = jobInstance;
    this.queueManager = queueManager;
    this.queueTimeout = queueTimeout;
    this.serializer = serializer;
    this.muleContext = muleContext;
    // Every queue this delegate configures uses a persistent queue store.
    queueProfile = QueueProfile.newInstanceWithPersistentQueueStore();
    configuredQueueNames = Collections.newSetFromMap(new ConcurrentHashMap<>());
  }

  /**
   * Rolls ctx back before throwing, so an operation refused during shutdown does not leave the
   * transaction open.
   */
  private void assertMuleStarted(BatchTransactionContext ctx) {
    if (!muleContext.isStarted()) {
      BatchUtils.rollback(ctx);
      throw new IllegalStateException(format(
                                             "Mule Context is Stopped or stopping. Execution context '%s' for instance '%s' of job '%s' has been rolled back",
                                             ctx.getId(), ctx.getJobInstance().getId(), ctx.getJob().getName()));
    }
  }

  @Override
  public void dispatch(BatchTransactionContext ctx, Collection<Record> objects) throws MuleException {
    assertMuleStarted(ctx);

    // A null or empty collection queues nothing, but only after the started check has run.
    if (objects == null || objects.isEmpty()) {
      return;
    }

    Queue queue = getQueue(ctx);
    try {
      // The whole collection becomes a single queue entry, so one poll returns the whole block.
      byte[] bytes = serializer.getInternalProtocol().serialize(objects);
      // offer waits up to queueTimeout. A false result is turned into a DefaultMuleException that
      // reports how many entries are already queued.
      boolean added = queue.offer(bytes, queueTimeout);
      if (!added) {
        throw new DefaultMuleException(I18nMessageFactory.createStaticMessage(format("Could not dispatch records to batch queue %s (%d elements already queued)",
                                                                                     queue.getName(), queue.size())));
      }
    } catch (SerializationException e) {
      throw new DefaultMuleException(format("Could not dispatch records to batch queue %s due to Serialization Exception",
                                            ctx.getJobInstance().getQueueName()),
                                     e);
    } catch (InterruptedException e) {
      // Restores the interrupt flag before wrapping the exception, so callers can still see the
      // interruption.
      Thread.currentThread().interrupt();
      throw new DefaultMuleException(format("Could not dispatch records to batch queue %s due to Thread interruption Exception",
                                            ctx.getJobInstance().getQueueName()),
                                     e);
    }

    if (logger.isDebugEnabled()) {
      logger.debug(format("dispatched %d records to Batch Queue %s", objects.size(), ctx.getJobInstance().getQueueName()));
    }
  }

  @Override
  public void dispatchAndCommit(BatchTransactionContext ctx, BatchJobInstanceAdapter jobInstance, List<Record> objects,
                                BatchContextTransactionManager manager) {
    // MuleExceptions from dispatch, including offer timeouts and serialization failures, go to the
    // manager's rollback with the same records. The IllegalStateException from assertMuleStarted
    // is unchecked and propagates after ctx has already been rolled back.
    try {
      dispatch(ctx, objects);
      manager.commit(ctx);
    } catch (MuleException e) {
      manager.rollback(ctx, jobInstance, objects, e);
    }
  }

  @Override
  public List<Record> poll(BatchTransactionContext ctx) throws MuleException {
    assertMuleStarted(ctx);

    Queue queue = getQueue(ctx);

    try {
      // Returns null when nothing arrives within queueTimeout. Otherwise the bytes are
      // deserialized and cast unchecked to a list of records.
      byte[] bytes = (byte[]) queue.poll(queueTimeout);
      if (bytes == null) {
        return null;
      }
      return (List<Record>) serializer.getInternalProtocol().deserialize(bytes);
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      throw new DefaultMuleException(format("Thread interrupted while trying to read from queue %s", queue.getName()), e);
    }
  }

  @Override
  public long size(BatchTransactionContext ctx) throws MuleException {
    assertMuleStarted(ctx);

    Queue queue = getQueue(ctx);
    // Reports 0 when the context returns no queue.
    return queue != null ? queue.size() : 0;
  }

  @Override
  public Iterator<List<Record>> iterator(BatchTransactionContext ctx) throws MuleException {
    assertMuleStarted(ctx);

    // The iterator pulls entries lazily from the queue through the producer, which deserializes
    // each byte array into a block of records.
    final Producer<List<Record>> producer = new SerializationAwareQueueProducer<>(getQueue(ctx), serializer);
    Consumer<List<Record>> consumer = new SimpleConsumer<>(producer);
    return new ConsumerStreamingIterator<>(consumer);
  }

  @Override
  public void dispose(BatchTransactionContext ctx) {
    try {
      // No started check here, so a queue can still be disposed during shutdown. Failures are
      // logged rather than thrown.
      getQueue(ctx).dispose();
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      logger.error(format("Thread interrupted while trying to dispose queue %s for instance '%s' of job '%s",
                          getQueueName(), ctx.getJobInstance().getId(), ctx.getJobInstance().getOwnerJobName()),
                   e);
    } catch (Exception e) {
      logger.error(format("Exception found while trying to dispose queue %s for instance '%s' of job '%s",
                          getQueueName(), ctx.getJobInstance().getId(), ctx.getJobInstance().getOwnerJobName()),
                   e);
    }
  }

  private Queue getQueue(BatchTransactionContext ctx) {
    final String queueName = getQueueName();
    // add returns true only the first time a name is seen, so configureQueue runs once per name.
    // The name is recorded before configuring, so after a failed configuration this delegate does
    // not try again.
    if (configuredQueueNames.add(queueName)) {
      try {
        queueProfile.configureQueue(queueName, queueManager);
      } catch (InitialisationException e) {
        throw new MuleRuntimeException(I18nMessageFactory.createStaticMessage("Could not configure queue " + queueName), e);
      }
    }

    return ctx.getQueue(queueName);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public final String getQueueName() {
    // The name is built on the first call and reused by every later queue operation of this
    // delegate.
    if (name == null) {
      name = buildQueueName();
    }

    return name;
  }

  /**
   * Its result is the name under which the queue is configured and looked up through the
   * transaction context.
   */
  protected abstract String buildQueueName();

}
