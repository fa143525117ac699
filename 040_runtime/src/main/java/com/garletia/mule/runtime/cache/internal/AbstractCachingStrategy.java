package com.garletia.mule.runtime.cache.internal;

import static java.lang.String.format;
import static java.lang.Thread.currentThread;
import static org.mule.runtime.core.api.rx.Exceptions.rxExceptionToMuleException;
import static org.mule.runtime.core.api.transaction.TransactionCoordination.isTransactionActive;
import static org.mule.runtime.core.internal.streaming.StreamingUtils.consumeRepeatablePayload;
import static org.mule.runtime.core.internal.util.func.Exceptions.checkedConsumer;
import static reactor.core.publisher.Flux.from;
import static reactor.core.publisher.Mono.just;
import static reactor.core.scheduler.Schedulers.fromExecutorService;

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
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.function.Function;

import org.mule.runtime.api.component.AbstractComponent;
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
import org.reactivestreams.Publisher;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import reactor.core.publisher.Mono;

/**
 * This class provides a basic caching message processor implementation. It will execute the wrapped message processor only if
 * the cache key obtained for the event is not available in the cache. If it is, the current event will be transformed using the
 * cached event using the {@link ResponseGenerator} instance.
 *
 */
public abstract class AbstractCachingStrategy extends AbstractComponent implements CachingStrategy,
    InvalidatableCachingStrategy, Lifecycle {

  protected Logger logger = LoggerFactory.getLogger(this.getClass());

  /**
   * Lock handed out when synchronized access is off: it never blocks and never excludes, so every
   * caller runs the wrapped processor as if it held the lock. Only the interruptible methods
   * honour a pending interrupt, by throwing.
   */
  private static final Lock NO_OP_LOCK = new Lock() {

    @Override
    public void unlock() {};

    @Override
    public boolean tryLock(long time, TimeUnit unit) throws InterruptedException {
      if (currentThread().isInterrupted()) {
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
      // No caller here waits on a condition, so conditions are left unsupported rather than faked.
      throw new UnsupportedOperationException("newCondition() not supported");
    }

    @Override
    public void lockInterruptibly() throws InterruptedException {
      if (currentThread().isInterrupted()) {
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
   * Defaults to true, so unless it is switched off, concurrent misses for one key are serialized
   * through the lock factory.
   */
  private boolean synchronizedAccess = true;

  private LockFactory lockFactory;

  @Inject
  private SchedulerService schedulerService;

  protected MuleContext muleContext;
  private Scheduler lockScheduler;

  public AbstractCachingStrategy() {}

  @Override
  public void initialise() throws InitialisationException {
    LifecycleUtils.initialiseIfNeeded(this.keyGenerator, true, muleContext);
  }

  @Override
  public void start() throws MuleException {
    // Needs both the scheduler service and the context to be injected before start. The scheduler
    // is used to block on locks off the CPU-light threads.
    lockScheduler = schedulerService.ioScheduler(muleContext.getSchedulerBaseConfig().withName(name + "_[cachingStrategy]"));
  }

  @Override
  public void stop() throws MuleException {
    // Guards a stop without a prior start, when the scheduler was never created.
    if (lockScheduler != null) {
      lockScheduler.stop();
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public CoreEvent process(final CoreEvent event, final Processor messageProcessor) throws MuleException {
    try {
      // Blocking bridge over the reactive path. Any error from the pipeline is unwrapped back into
      // a MuleException.
      return just(event)
          .transform(transformProcessor(messageProcessor))
          .block();
    } catch (Throwable e) {
      throw rxExceptionToMuleException(e);
    }
  }

  @Override
  public ReactiveProcessor transformProcessor(final Processor processor) {
    return pub -> from(pub).flatMap(request -> {
      // Don't cache stream payloads
      if (request.getMessage().getPayload().getDataType().isStreamType()) {
        logger.warn("Message will be processed without cache: payload is consumable");
        return just(request).transform(processor);
      }

      // Generate key - proceed without cache if any problems occur
      String key;
      try {
        // A failing key generator does not fail the event. It only disables caching for this
        // request.
        key = keyGenerator.generateKey(request);
      } catch (Exception e) {
        logger.warn("Message will be processed without cache: key generation error", e);
        return just(request).transform(processor);
      }

      return just(request).transform(processMessageWithCache(key, processor));
    });
  }

  private Function<Publisher<CoreEvent>, Publisher<CoreEvent>> processMessageWithCache(String key,
                                                                                       Processor messageProcessor) {
    return pub -> from(pub).flatMap(request -> {
      // Check if request message is cached, if it is, return it
      CoreEvent cachedResponse = lookupEventInCache(key);
      if (cachedResponse != null) {
        return just(createResponseEvent(request, cachedResponse));
      }

      Lock lock = getLock(key);

      // tryLock first, so the common uncontended case never blocks or switches threads.
      if (lock.tryLock()) {
        // We're the keeper of the lock
        try {
          return cacheAwareProcess(key, messageProcessor, request);
        } finally {
          lock.unlock();
        }
      } else if (schedulerService.isCurrentThreadForCpuWork()) {
        Mono<CoreEvent> publisher = just(request);
        // If inside a tx, do not change the scheduler to avoid missing the tx
        if (!isTransactionActive()) {
          publisher = publisher.publishOn(fromExecutorService(getLockScheduler()));
        }
        return publisher.flatMap(req -> {
          // We were not able to get a lock, wait for it while on
          // io scheduler
          lock.lock();
          try {
            return cacheAwareProcess(key, messageProcessor, req);
          } finally {
            lock.unlock();
          }
        });
      } else {
        // We were not able to get a lock and we were on IO scheduler
        // so block to get the result
        lock.lock();
        try {
          return cacheAwareProcess(key, messageProcessor, request);
        } finally {
          lock.unlock();
        }
      }
    });
  }

  /**
   * Runs with the key's lock already held. Rechecks the cache because another holder may have
   * stored the entry while this caller waited.
   */
  private Mono<? extends CoreEvent> cacheAwareProcess(String key, Processor messageProcessor, CoreEvent request) {
    // Check if request message is cached, if it is, return it
    CoreEvent cachedResponse = lookupEventInCache(key);
    if (cachedResponse != null) {
      return just(createResponseEvent(request, cachedResponse));
    }

    // With the no-op lock nothing is held, so the result is stored asynchronously. Concurrent
    // misses may each run the processor and overwrite each other's entry.
    if (!isSynchronizedAccess()) {
      // The event was not present in cache, process it normally and store
      // the result
      // Do not consume, since the response can stream payloads
      return just(request).transform(messageProcessor)
          .doOnNext(checkedConsumer(r -> storeResponse(r, key)));
    } else {
      Mono<CoreEvent> publisher = just(request);
      // If inside a tx, do not change the scheduler to avoid missing the tx
      if (!isTransactionActive()) {
        publisher = publisher.publishOn(fromExecutorService(getLockScheduler()));
      }
      // Under synchronized access the processor is run and blocked on inside the lock. This way
      // the entry is stored before the lock is released, and later waiters find it on their
      // recheck.
      return publisher.handle((req, sink) -> {
        // Get the lock on the cached response
        Lock lock = getLock(key);
        lock.lock();

        try {
          // Check if request message is cached, if it is, return it
          CoreEvent innerCachedResponse = lookupEventInCache(key);
          if (innerCachedResponse != null) {
            sink.next(createResponseEvent(request, innerCachedResponse));
            return;
          }

          // The event was not present in cache, process it normally
          // and store the result
          // Do not consume, since the response can stream payloads
          final CoreEvent response =
              just(req)
                  .transform(messageProcessor)
                  .doOnNext(checkedConsumer(r -> storeResponse(r, key)))
                  .block();

          // Complete without a value if the processor produced no response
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
  }

  /**
   * Performs the creation of the response event from the request and the cached entry.
   */
  private CoreEvent createResponseEvent(CoreEvent event, CoreEvent cachedResponse) {
    // The stored entry is copied before use, so downstream changes never leak into the cache.
    return responseGenerator.create(event, muleEventCopier.createEventCopy(cachedResponse, event.getContext()));
  }

  /**
   * Stores the response after a cache miss. Will make a deep clone of the response event.
   *
   * @param response The response event
   * @param key cache key
   */
  private void storeResponse(CoreEvent response, String key) {
    boolean copy;
    if (response != null) {
      // Streamed responses are not stored; a null response is still passed to copy and store.
      copy = !response.getMessage().getPayload().getDataType().isStreamType();
    } else {
      copy = true;
    }
    if (copy) {
      // consume the streams before caching
      CoreEvent responseCopy;
      try {
        // Repeatable streams are consumed first so the cached copy holds the full content, not a
        // live stream. The copy gets no context because the stored event outlives this request.
        responseCopy = muleEventCopier.createEventCopy(consumeRepeatablePayload(response), null);
      } catch (IOException e) {
        throw new MuleRuntimeException(e);
      }
      store(key, responseCopy);
    }
  }

  /**
   * Looks up the cache for an event using the specified key
   */
  private CoreEvent lookupEventInCache(String key) {
    CoreEvent event = retrieve(key);
    if (logger.isDebugEnabled()) {
      if (event != null) {
        logger.debug("Cache hit for key: " + key + " Event: " + event);
      } else {
        logger.debug("Cache miss for key: " + key);
      }
    }
    return event;
  }

  protected Lock getLock(Serializable key) {
    Lock lock = null;
    if (isSynchronizedAccess()) {
      // Locks are created by name, so only String keys (or null) are accepted when synchronizing.
      if (key != null && !(key instanceof String)) {
        throw new IllegalArgumentException(
                                           format("Cannot synchronize cache key. Key  must be '%s' but was '%s'",
                                                  String.class.getName(), key.getClass().getName()));
      }
      lock = getLockFactory().createLock((String) key);
    } else {
      lock = NO_OP_LOCK;
    }
    return lock;
  }

  /**
   * Stores the specified key and value inside the cache
   *
   * @param key cached response key used to lookup the entry
   * @param eventToStore the event to cache - already processed by the wrapped processor.
   */
  protected abstract void store(String key, CoreEvent eventToStore);

  /**
   * Retrieves the response stored in cache for the given request.
   *
   * @param key cached response key used to lookup the entry
   * @return the cached response or null if the entry was not found. It can also return null if the entry expired.
   */
  protected abstract CoreEvent retrieve(final String key);


  public MuleEventKeyGenerator getKeyGenerator() {
    return keyGenerator;
  }

  public void setKeyGenerator(MuleEventKeyGenerator keyGenerator) {
    this.keyGenerator = keyGenerator;
  }

  public ResponseGenerator getResponseGenerator() {
    return responseGenerator;
  }

  public void setResponseGenerator(ResponseGenerator responseGenerator) {
    this.responseGenerator = responseGenerator;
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
    this.muleEventCopier = muleEventCopier;
  }

  public void setSynchronizedAccess(boolean synchronizedAccess) {
    this.synchronizedAccess = synchronizedAccess;
  }

  public boolean isSynchronizedAccess() {
    return this.synchronizedAccess;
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
  public void setMuleContext(MuleContext muleContext) {
    this.muleContext = muleContext;
  }

  protected Scheduler getLockScheduler() {
    return lockScheduler;
  }
}
