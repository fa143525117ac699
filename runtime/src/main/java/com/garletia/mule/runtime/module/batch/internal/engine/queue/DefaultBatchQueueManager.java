/*
 * Hands out queue delegates for batch job instances, backed by a QueueManager that initialise
 * takes from the Mule context unless setQueueManager already supplied one. Each job instance gets
 * one broker, built lazily in a loading cache. The broker owns a single stepping delegate and
 * per-step streaming aggregator input and output delegates, which are created on first request.
 * disposeQueues removes the broker and disposes every delegate with the given transaction context,
 * while disposeBroker only drops it from the cache. Delegates receive the queueManager and
 * queueTimeout current when they are built, so both must be set before the first request.
 */
package com.garletia.mule.runtime.module.batch.internal.engine.queue;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.garletia.mule.runtime.module.batch.engine.BatchJobInstanceAdapter;
import com.garletia.mule.runtime.module.batch.engine.BatchStepAdapter;
import com.garletia.mule.runtime.module.batch.engine.queue.BatchQueueDelegate;
import com.garletia.mule.runtime.module.batch.engine.queue.BatchQueueManager;
import com.garletia.mule.runtime.module.batch.engine.transaction.BatchTransactionContext;
import com.garletia.mule.runtime.module.batch.internal.BaseBatchProcessingListenerOwner;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.util.concurrent.ExecutionException;

import org.mule.runtime.api.exception.MuleRuntimeException;
import org.mule.runtime.api.i18n.I18nMessageFactory;
import org.mule.runtime.api.lifecycle.Disposable;
import org.mule.runtime.api.lifecycle.Initialisable;
import org.mule.runtime.api.lifecycle.InitialisationException;
import org.mule.runtime.api.serialization.ObjectSerializer;
import org.mule.runtime.core.api.MuleContext;
import org.mule.runtime.core.api.util.queue.QueueManager;
import org.mule.runtime.core.api.util.queue.QueueSession;
import org.mule.runtime.core.internal.context.DefaultMuleContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * {@link BatchQueueManager} that uses the underlying application {@link QueueManager} to provide per-instance {@link QueueSession}
 * s, as well as {@link BatchQueueDelegate} which use queues created by those session
 */
public class DefaultBatchQueueManager extends BaseBatchProcessingListenerOwner
    implements BatchQueueManager, Initialisable, Disposable {

  /**
   * Poll timeout in milliseconds passed to every delegate; setQueueTimeout only affects delegates
   * built after the call.
   */
  private static final long DEFAULT_QUEUE_TIMEOUT_MILLIS = 100;
  private static final Logger logger = LoggerFactory.getLogger(DefaultBatchQueueManager.class);

  private long queueTimeout = DEFAULT_QUEUE_TIMEOUT_MILLIS;

  @Inject
  @Named("kryo.serializer")
  private ObjectSerializer serializer;
  private QueueManager queueManager;
  @Inject
  private MuleContext muleContext;

  /**
   * No eviction is configured, so a broker stays until disposeQueues, disposeBroker or dispose
   * removes it. Guava blocks concurrent first lookups of one key on a single load, so they share
   * one broker.
   */
  private final LoadingCache<BatchJobInstanceAdapter, DelegateBroker> brokers = CacheBuilder.newBuilder()
      .build(new CacheLoader<BatchJobInstanceAdapter, DelegateBroker>() {

        @Override
        public DelegateBroker load(BatchJobInstanceAdapter jobInstance) throws Exception {
          return new DelegateBroker(jobInstance);
        }
      });

  @Override
  public QueueSession newQueueSession() {
    return queueManager.getQueueSession();
  }

  @Override
  public BatchQueueDelegate steppingQueue(BatchJobInstanceAdapter jobInstance) {
    return getBroker(jobInstance).getSteppingQueueDelegate();
  }

  @Override
  public BatchQueueDelegate streamingAggregatorInputQueue(BatchJobInstanceAdapter jobInstance, BatchStepAdapter step) {
    return getBroker(jobInstance).getStreamingAggregatorInputDelegate(step);
  }

  @Override
  public BatchQueueDelegate streamingAggregatorOutputQueue(BatchJobInstanceAdapter jobInstance, BatchStepAdapter step) {
    return getBroker(jobInstance).getStreamingAggregatorOutputDelegate(step);
  }

  @Override
  public void disposeQueues(BatchTransactionContext ctx) {
    // Removing before disposing means a later lookup for this instance builds a fresh broker
    // rather than returning the one being torn down.
    DelegateBroker broker = brokers.asMap().remove(ctx.getJobInstance());
    if (broker != null) {
      broker.dispose(ctx);
    }
  }

  @Override
  public void disposeBroker(final BatchJobInstanceAdapter jobInstance) {
    // Unlike disposeQueues, this drops the broker without calling dispose on any of its delegates.
    brokers.asMap().remove(jobInstance);
  }

  private DelegateBroker getBroker(BatchJobInstanceAdapter jobInstace) {
    // getUnchecked runs the loader on first access and rethrows loader failures unchecked.
    return brokers.getUnchecked(jobInstace);
  }

  @Override
  public long brokersSize() {
    return brokers.size();
  }

  @Override
  public void initialise() throws InitialisationException {
    // A context that is not a DefaultMuleContext fails this cast with ClassCastException.
    if (queueManager == null) {
      queueManager = ((DefaultMuleContext) muleContext).getLocalQueueManager();
    }
  }

  @Override
  public void dispose() {
    // Only empties the cache; the brokers' delegates are not disposed here.
    brokers.invalidateAll();
  }

  public void setQueueTimeout(long queueTimeout) {
    this.queueTimeout = queueTimeout;
  }

  public void setQueueManager(QueueManager queueManager) {
    this.queueManager = queueManager;
  }

  /**
   * Inner class, so it reads the outer queueManager, queueTimeout, serializer and muleContext at
   * the moment each delegate is built.
   */
  private class DelegateBroker {

    private final BatchJobInstanceAdapter jobInstance;
    private final BatchQueueDelegate steppingQueueDelegate;

    // Streaming aggregator delegates are created lazily, one per step
    private final Cache<BatchStepAdapter, BatchQueueDelegate> streamingAggregatorInputDelegates = CacheBuilder.newBuilder().build();
    private final Cache<BatchStepAdapter, BatchQueueDelegate> streamingAggregatorOutputDelegates = CacheBuilder.newBuilder().build();

    private DelegateBroker(BatchJobInstanceAdapter jobInstance) {
      this.jobInstance = jobInstance;
      // The stepping delegate is built eagerly, together with the listeners registered for this
      // job instance.
      steppingQueueDelegate = new SteppingQueueDelegate(jobInstance,
                                                        queueManager,
                                                        queueTimeout,
                                                        serializer,
                                                        muleContext,
                                                        getListeners(jobInstance));
    }

    private BatchQueueDelegate getSteppingQueueDelegate() {
      return steppingQueueDelegate;
    }

    private BatchQueueDelegate getStreamingAggregatorInputDelegate(BatchStepAdapter step) {
      return doGetStreamingAggregator(streamingAggregatorInputDelegates, step, StreamingAggregatorInputQueueDelegate.class);
    }

    private BatchQueueDelegate getStreamingAggregatorOutputDelegate(BatchStepAdapter step) {
      return doGetStreamingAggregator(streamingAggregatorOutputDelegates, step, StreamingAggregatorOutputQueueDelegate.class);
    }

    /**
     * Cache.get runs the factory only when the step has no entry yet, so repeated calls for one
     * step return the same delegate.
     */
    private <T extends BatchQueueDelegate> BatchQueueDelegate doGetStreamingAggregator(final Cache<BatchStepAdapter, BatchQueueDelegate> cache,
                                                                                      final BatchStepAdapter step,
                                                                                      final Class<T> clazz) {
      try {
        return cache.get(step, () -> newDelegate(clazz, step));
      } catch (ExecutionException e) {
        throw new MuleRuntimeException(I18nMessageFactory.createStaticMessage(String.format("Could not create streaming delegate for step '%s' processing job instance '%s' of job '%s'",
                                                                                            step.getName(), jobInstance.getId(), jobInstance.getOwnerJobName())),
                                       e);
      }
    }

    /**
     * Looks up a public constructor taking exactly (job instance, QueueManager, long timeout,
     * step, serializer, MuleContext) in that order. Any class passed here needs that signature, or
     * the lookup or invocation failure is rethrown as IllegalArgumentException naming the class.
     */
    private <T extends BatchQueueDelegate> T newDelegate(Class<T> clazz, BatchStepAdapter step) {
      try {
        return clazz
            .getConstructor(BatchJobInstanceAdapter.class, QueueManager.class, long.class, BatchStepAdapter.class,
                            ObjectSerializer.class, MuleContext.class)
            .newInstance(jobInstance, queueManager, queueTimeout, step, serializer, muleContext);
      } catch (Exception e) {
        throw new IllegalArgumentException(String.format("Could not instantiate BatchQueueDelegate of class %s. Verify that constructor meets expectation",
                                                         clazz.getCanonicalName()),
                                           e);
      }
    }


    /**
     * Synchronized on the broker, so two concurrent disposals of it cannot interleave. Disposal
     * runs in order: the stepping queue, then inputs, then outputs.
     */
    private synchronized void dispose(BatchTransactionContext ctx) {
      dispose(steppingQueueDelegate, ctx);
      dispose(streamingAggregatorInputDelegates, ctx);
      dispose(streamingAggregatorOutputDelegates, ctx);
    }

    /**
     * Disposes each cached delegate, then invalidateAll empties the cache so the step entries are
     * gone.
     */
    private void dispose(Cache<BatchStepAdapter, BatchQueueDelegate> delegates, BatchTransactionContext ctx) {
      for (BatchQueueDelegate delegate : delegates.asMap().values()) {
        dispose(delegate, ctx);
      }
      delegates.invalidateAll();
    }

    /**
     * Exceptions from one delegate are logged and swallowed, so the remaining queues still get
     * disposed.
     */
    private void dispose(BatchQueueDelegate delegate, BatchTransactionContext ctx) {
      if (delegate != null) {
        try {
          delegate.dispose(ctx);
        } catch (Exception e) {
          logger.error(String.format("Exception found trying to dispose queue %s", delegate.getQueueName()), e);
        }
      }
    }
  }
}
