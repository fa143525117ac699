package com.garletia.mule.runtime.cache.internal;

import static org.mule.runtime.core.internal.util.func.Exceptions.checkedConsumer;

import com.garletia.mule.runtime.cache.api.CachingStrategy;
import com.garletia.mule.runtime.cache.api.InvalidatableCachingStrategy;
import com.garletia.mule.runtime.cache.api.key.MuleEventKeyGenerator;
import com.garletia.mule.runtime.cache.api.response.MuleEventCopier;
import com.garletia.mule.runtime.cache.api.response.ResponseGenerator;
import com.garletia.mule.runtime.cache.internal.eventcopier.DefaultMuleEventCopier;
import com.garletia.mule.runtime.cache.internal.keygenerator.SHA256MuleEventKeyGenerator;
import com.garletia.mule.runtime.cache.internal.responsegenerator.DefaultResponseGenerator;

import jakarta.inject.Inject;

import java.io.IOException;
import java.io.Serializable;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.function.Function;

import org.mule.runtime.api.component.AbstractComponent;
import org.mule.runtime.api.config.FeatureFlaggingService;
import org.mule.runtime.api.exception.MuleException;
import org.mule.runtime.api.exception.MuleRuntimeException;
import org.mule.runtime.api.lifecycle.InitialisationException;
import org.mule.runtime.api.lifecycle.Lifecycle;
import org.mule.runtime.api.lock.LockFactory;
import org.mule.runtime.api.scheduler.Scheduler;
import org.mule.runtime.api.scheduler.SchedulerService;
import org.mule.runtime.core.api.MuleContext;
import org.mule.runtime.core.api.event.CoreEvent;
import org.mule.runtime.core.api.lifecycle.LifecycleUtils;
import org.mule.runtime.core.api.processor.Processor;
import org.mule.runtime.core.api.processor.ReactiveProcessor;
import org.mule.runtime.core.api.rx.Exceptions;
import org.mule.runtime.core.api.transaction.TransactionCoordination;
import org.mule.runtime.core.internal.streaming.StreamingUtils;
import org.reactivestreams.Publisher;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;
import reactor.core.scheduler.Schedulers;

/**
 * Base for cache stores; subclasses supply only store and retrieve, while this class handles key
 * generation, locking and response copies.
 */
public abstract class AbstractCachingStrategy extends AbstractComponent
    implements CachingStrategy, InvalidatableCachingStrategy, Lifecycle {

  protected Logger logger = LoggerFactory.getLogger(getClass());

  /**
   * Used when access is not synchronized: it never blocks, but still honors thread interruption on
   * the interruptible calls.
   */
  private static final Lock NO_OP_LOCK = new Lock() {

    @Override
    public void unlock() {}

    @Override
    public boolean tryLock(long time, TimeUnit unit) throws InterruptedException {
      if (Thread.currentThread().isInterrupted()) {
        throw new InterruptedException();
      }
      return true;
    }

    @Override
    public boolean tryLock() {
      return true;
    }

    @Override
    public Condition newCondition() {
      throw new UnsupportedOperationException("newCondition() not supported");
    }

    @Override
    public void lockInterruptibly() throws InterruptedException {
      if (Thread.currentThread().isInterrupted()) {
        throw new InterruptedException();
      }
    }

    @Override
    public void lock() {}
  };

  private MuleEventKeyGenerator keyGenerator = new SHA256MuleEventKeyGenerator();
  private ResponseGenerator responseGenerator = new DefaultResponseGenerator();
  private String name;

  private MuleEventCopier muleEventCopier = new DefaultMuleEventCopier();

  /**
   * When true, concurrent misses for the same key are serialized so the processor runs once per
   * key.
   */
  private boolean synchronizedAccess = true;
  private LockFactory lockFactory;
  @Inject
  private SchedulerService schedulerService;
  private FeatureFlaggingService featureFlaggingService;
  protected MuleContext muleContext;
  private Scheduler lockScheduler;

  @Override
  public void initialise() throws InitialisationException {
    LifecycleUtils.initialiseIfNeeded(keyGenerator, true, muleContext);
  }

  @Override
  public void start() throws MuleException {
    // The scheduler is created only on start; until then getLockScheduler returns null.
    lockScheduler = schedulerService.ioScheduler(muleContext.getSchedulerBaseConfig().withName(name + "_[cachingStrategy]"));
  }

  @Override
  public void stop() throws MuleException {
    if (lockScheduler != null) {
      lockScheduler.stop();
    }
  }

  @Override
  public CoreEvent process(CoreEvent event, Processor messageProcessor) throws MuleException {
    try {
      // Blocking bridge over the reactive path; any reactive error is converted back into a
      // MuleException.
      return Mono.just(event).transform(transformProcessor(messageProcessor)).block();
    } catch (Throwable e) {
      throw Exceptions.rxExceptionToMuleException(e);
    }
  }

  @Override
  public ReactiveProcessor transformProcessor(final Processor processor) {
    return publisher -> Flux.from(publisher)
        .flatMap(request -> {
          // Streamed payloads cannot be keyed or replayed, so they bypass the cache entirely.
          if (request.getMessage().getPayload().getDataType().isStreamType()) {
            logger.warn("Message will be processed without cache: payload is consumable");
            return Mono.just(request).transform(processor);
          }
          String key;
          try {
            // A failure to generate a key does not fail the request; it only disables caching for
            // that event.
            key = keyGenerator.generateKey(request);
          } catch (Exception e) {
            logger.warn("Message will be processed without cache: key generation error", e);
            return Mono.just(request).transform(processor);
          }

          return Mono.just(request).transform(processMessageWithCache(key, processor));
        });
  }

  private Function<Publisher<CoreEvent>, Publisher<CoreEvent>> processMessageWithCache(String key,
                                                                                       Processor messageProcessor) {
    return stream -> Flux.from(stream)
        .flatMap(request -> {
          // Try to obtain response from cache
          CoreEvent cachedResponse = lookupEventInCache(key);
          // Fast path without a lock; a hit still goes through a copy, so the cached event is
          // never handed out directly.
          if (cachedResponse != null) {
            return Mono.just(createResponseEvent(request, cachedResponse));
          }

          // If there is no response on the cache, then try to get the lock
          Lock lock = getLock(key);
          // The lock is released as soon as the Mono is built, so the lock here only guards lookup
          // and assembly. cacheAwareProcess takes the lock again later for the real work.
          if (lock.tryLock()) {
            // If the lock was obtained then process the request with cache synchronization
            try {
              return cacheAwareProcess(key, messageProcessor, request);
            } finally {
              lock.unlock();
            }
          }
          // If there was no response on the cache and the lock was not obtained we should wait for it in a blocking call to
          // avoid stopping a cpu lite thread.
          if (!schedulerService.isCurrentThreadForCpuWork()) {
            lock.lock();
            try {
              return cacheAwareProcess(key, messageProcessor, request);
            } finally {
              lock.unlock();
            }
          } else {
            // If we are in a cpu lite thread then we should move to a blocking thread to avoid stopping the cpu lite thread.
            Mono<CoreEvent> publisher = Mono.just(request);
            // Under an active transaction the thread is kept, because transactions are bound to
            // the current thread.
            if (!TransactionCoordination.isTransactionActive()) {
              Objects.requireNonNull(getLockScheduler());
              publisher = publisher.publishOn(Schedulers.fromExecutorService(getLockScheduler()));
            }
            return publisher.flatMap(req -> {
              lock.lock();
              try {
                return cacheAwareProcess(key, messageProcessor, req);
              } finally {
                lock.unlock();
              }
            });
          }
        });
  }

  private Mono<? extends CoreEvent> cacheAwareProcess(String key, Processor messageProcessor, CoreEvent request) {
    // First try to get the response from the cache inside the lock
    CoreEvent cachedResponse = lookupEventInCache(key);
    if (cachedResponse != null) {
      return Mono.just(createResponseEvent(request, cachedResponse));
    }

    // If caching is not synchronized we should process the request and cache the response without taking the lock again.
    if (!isSynchronizedAccess()) {
      return Mono.just(request).transform(messageProcessor).doOnNext(checkedConsumer(r -> storeResponse(r, key)));
    }

    Mono<CoreEvent> publisher = Mono.just(request);
    if (!TransactionCoordination.isTransactionActive()) {
      publisher = publisher.publishOn(Schedulers.fromExecutorService(getLockScheduler()));
    }

    // If caching is synchronized we should process the request and do the caching within the lock to be thread safe.
    return publisher.handle((req, sink) -> {
      // Lock the cache while we are calling the message processor
      Lock lock = getLock(key);

      // This lock is held across the whole blocking processor call, so same-key requests wait
      // until the response is stored.
      lock.lock();

      try {
        // Try to obtain response from cache again, this is for the case when the response was calculated by a different thread
        // while we were waiting for the lock
        CoreEvent innerCachedResponse = lookupEventInCache(key);
        if (innerCachedResponse != null) {
          sink.next(createResponseEvent(request, innerCachedResponse));
          return;
        }

        CoreEvent response = Mono.just(req).transform(messageProcessor)
            .doOnNext(checkedConsumer(r -> storeResponse(r, key))).block();
        // An empty processor result completes without emitting, and nothing is stored.
        if (response != null) {
          sink.next(response);
        } else {
          sink.complete();
        }
      } finally {
        lock.unlock();
      }
    });
  }

  private CoreEvent createResponseEvent(CoreEvent event, CoreEvent cachedResponse) {
    // The copy is bound to the current request's context, so the cached event is not tied to the
    // first caller.
    return responseGenerator.create(event, muleEventCopier.createEventCopy(cachedResponse, event.getContext()));
  }

  private void storeResponse(CoreEvent response, String key) {
    // Do not copy if payload is consumable and could not be consumed
    boolean copy;
    if (response != null) {
      // Stream payloads are not stored; a null response leaves copy set to true and is passed to
      // the copier.
      copy = !response.getMessage().getPayload().getDataType().isStreamType();
    } else {
      copy = true;
    }
    if (copy) {
      CoreEvent responseCopy;
      try {
        // Repeatable payloads are consumed first, and the null context means the stored copy is
        // not tied to any request.
        responseCopy = muleEventCopier.createEventCopy(StreamingUtils.consumeRepeatablePayload(response), null);
      } catch (IOException e) {
        throw new MuleRuntimeException(e);
      }

      store(key, responseCopy);
    }
  }

  private CoreEvent lookupEventInCache(String key) {
    CoreEvent event = retrieve(key);
    // Log cache hit/miss
    if (logger.isDebugEnabled()) {
      if (event != null) {
        logger.debug("Cache hit for key: " + key + " Event: " + event);
      } else {
        logger.debug("Cache miss for key: " + key);
      }
    }
    return event;
  }

  /**
   * Retrieves the lock associated to a given key. This is required when request threads should obtain exclusive lock for a cache
   * entry. This can be helpful to avoid duplicating processing effort for a request that is not in the cache. Just lock the key so
   * only one thread can store and retrieve it.
   */
  protected Lock getLock(final Serializable key) {
    Lock lock = null;
    if (isSynchronizedAccess()) {
      // Lock factories key by String, so any other Serializable key is rejected; a null key is
      // passed through.
      if (key != null && !(key instanceof String)) {
        throw new IllegalArgumentException(String
            .format("Cannot synchronize cache key. Key  must be '%s' but was '%s'", String.class.getName(),
                    key.getClass().getName()));
      }
      lock = getLockFactory().createLock((String) key);
    } else {
      lock = NO_OP_LOCK;
    }

    return lock;
  }

  /**
   * Stores the value in the underlying cache implementation
   */
  protected abstract void store(final String key, final CoreEvent result);

  /**
   * Retrieves the value in the underlying cache implementation
   */
  protected abstract CoreEvent retrieve(final String key);

  public MuleEventKeyGenerator getKeyGenerator() {
    return keyGenerator;
  }

  public void setKeyGenerator(MuleEventKeyGenerator keyGenerator) {
    // The validation uses featureFlaggingService, so it must be injected before this setter runs.
    this.keyGenerator = CachingStrategy.checkInternalUse(featureFlaggingService, keyGenerator);
  }

  public ResponseGenerator getResponseGenerator() {
    return responseGenerator;
  }

  public void setResponseGenerator(ResponseGenerator responseGenerator) {
    this.responseGenerator = CachingStrategy.checkInternalUse(featureFlaggingService, responseGenerator);
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public MuleEventCopier getMuleEventCopier() {
    return muleEventCopier;
  }

  public void setMuleEventCopier(MuleEventCopier muleEventCopier) {
    this.muleEventCopier = CachingStrategy.checkInternalUse(featureFlaggingService, muleEventCopier);
  }

  public void setSynchronizedAccess(boolean synchronizedAccess) {
    this.synchronizedAccess = synchronizedAccess;
  }

  public boolean isSynchronizedAccess() {
    return synchronizedAccess;
  }

  public LockFactory getLockFactory() {
    return lockFactory;
  }

  @Inject
  public void setLockFactory(LockFactory lockFactory) {
    this.lockFactory = lockFactory;
  }

  public void setSchedulerService(SchedulerService schedulerService) {
    this.schedulerService = schedulerService;
  }

  @Inject
  public void setFeatureFlaggingService(FeatureFlaggingService featureFlaggingService) {
    this.featureFlaggingService = featureFlaggingService;
  }

  @Inject
  public void setMuleContext(MuleContext muleContext) {
    this.muleContext = muleContext;
  }

  protected Scheduler getLockScheduler() {
    return lockScheduler;
  }
}
