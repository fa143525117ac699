/*
 * Wraps a message processor with a response cache keyed by a generated string, where subclasses
 * supply the actual storage through `store` and `retrieve`. `transformProcessor` sends events with
 * stream payloads, or events whose key cannot be generated, straight to the processor. Other
 * events go through `processMessageWithCache`, which answers from a copy of the cached event when
 * there is one. On a miss it takes a per-key lock and calls `cacheAwareProcess`, which checks the
 * cache again, runs the processor and stores a copy of the response. `start` must run before
 * contended lookups, because it creates the scheduler that blocking lock waits are moved onto, and
 * `stop` shuts that scheduler down.
 */
package com.garletia.mule.runtime.cache.internal;

import static java.lang.String.format;
import static org.mule.runtime.core.api.lifecycle.LifecycleUtils.initialiseIfNeeded;
import static org.mule.runtime.core.api.rx.Exceptions.rxExceptionToMuleException;
import static org.mule.runtime.core.api.transaction.TransactionCoordination.isTransactionActive;
import static org.mule.runtime.core.api.util.StreamingUtils.consumeRepeatablePayload;
import static reactor.core.publisher.Flux.from;
import static reactor.core.publisher.Mono.just;
import static reactor.core.scheduler.Schedulers.fromExecutorService;

import com.garletia.mule.runtime.cache.api.CachingStrategy;
import com.garletia.mule.runtime.cache.api.key.MuleEventKeyGenerator;
import com.garletia.mule.runtime.cache.api.response.MuleEventCopier;
import com.garletia.mule.runtime.cache.api.response.ResponseGenerator;
import com.garletia.mule.runtime.cache.internal.eventcopier.DefaultMuleEventCopier;
import com.garletia.mule.runtime.cache.internal.keygenerator.SHA256MuleEventKeyGenerator;
import com.garletia.mule.runtime.cache.internal.responsegenerator.DefaultResponseGenerator;

import jakarta.inject.Inject;

import java.io.Serializable;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.function.Function;

import org.mule.runtime.api.component.AbstractComponent;
import org.mule.runtime.api.exception.MuleException;
import org.mule.runtime.api.lifecycle.InitialisationException;
import org.mule.runtime.api.lifecycle.Lifecycle;
import org.mule.runtime.api.lock.LockFactory;
import org.mule.runtime.api.scheduler.Scheduler;
import org.mule.runtime.api.scheduler.SchedulerService;
import org.mule.runtime.core.api.MuleContext;
import org.mule.runtime.core.api.event.CoreEvent;
import org.mule.runtime.core.api.processor.Processor;
import org.mule.runtime.core.api.processor.ReactiveProcessor;
import org.mule.runtime.core.api.rx.Exceptions;
import org.reactivestreams.Publisher;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import reactor.core.publisher.Mono;

public abstract class AbstractCachingStrategy extends AbstractComponent implements CachingStrategy, Lifecycle {

  /**
   * Built from `getClass()`, so each concrete subclass logs under its own name.
   */
  protected Logger logger = LoggerFactory.getLogger(getClass());
  /**
   * Lock returned when synchronized access is off. Every acquire succeeds at once, so callers keep
   * a single lock/unlock code path. The interruptible variants still throw if the thread's
   * interrupt flag is set, and conditions are not supported.
   */
  private static final Lock NO_OP_LOCK = new Lock() {

    @Override
    public void lock() {}

    @Override
    public void lockInterruptibly() throws InterruptedException {
      if (Thread.currentThread().isInterrupted()) {
        throw new InterruptedException();
      }
    }

    @Override
    public Condition newCondition() {
      throw new UnsupportedOperationException("newCondition() not supported");
    }

    @Override
    public boolean tryLock() {
      return true;
    }

    @Override
    public boolean tryLock(long time, TimeUnit unit) throws InterruptedException {
      if (Thread.currentThread().isInterrupted()) {
        throw new InterruptedException();
      }
      return true;
    }

    @Override
    public void unlock() {}
  };

  private MuleEventKeyGenerator keyGenerator = new SHA256MuleEventKeyGenerator();
  private ResponseGenerator responseGenerator = new DefaultResponseGenerator();
  private String name;
  private MuleEventCopier muleEventCopier = new DefaultMuleEventCopier();
  /**
   * True by default, so requests for the same key are serialized through locks from `lockFactory`.
   */
  private boolean synchronizedAccess = true;
  private LockFactory lockFactory;
  @Inject
  private SchedulerService schedulerService;
  protected MuleContext muleContext;
  /**
   * Null until `start` runs; used to move blocking lock waits off the calling thread when no
   * transaction is active.
   */
  private Scheduler lockScheduler;

  @Override
  public void initialise() throws InitialisationException {
    // Of the collaborators, only the key generator is initialised here; it is passed the Mule
    // context.
    initialiseIfNeeded(keyGenerator, true, muleContext);
  }

  @Override
  public void start() throws MuleException {
    // The I/O scheduler is named after this strategy, so a strategy named "orders" gets threads
    // named "orders_[cachingStrategy]".
    this.lockScheduler = this.schedulerService
        .ioScheduler(this.muleContext.getSchedulerBaseConfig().withName(this.name + "_[cachingStrategy]"));
  }

  @Override
  public void stop() throws MuleException {
    // Guards against `stop` being called when `start` never created the scheduler.
    if (this.lockScheduler != null) {
      lockScheduler.stop();
    }
  }

  @Override
  public CoreEvent process(CoreEvent event, Processor messageProcessor) throws MuleException {
    try {
      // Blocking bridge: runs the single event through the same reactive pipeline and waits for
      // the result, converting any reactive exception back into a `MuleException`.
      return just(event).transform(transformProcessor(messageProcessor)).block();
    } catch (Throwable e) {
      throw rxExceptionToMuleException(e);
    }
  }

  @Override
  public ReactiveProcessor transformProcessor(final Processor processor) {
    return publisher -> from(publisher).flatMap(request -> {
      // A stream payload may be readable only once, so such events skip key generation, lookup and
      // storing altogether.
      if (request.getMessage().getPayload().getDataType().isStreamType()) {
        logger.warn("Message will be processed without cache: payload is consumable");
        return just(request).transform(processor);
      }

      String key;

      // A key generation failure is logged and the event is processed uncached instead of failing.
      try {
        key = keyGenerator.generateKey(request);
      } catch (Exception e) {
        logger.warn("Message will be processed without cache: key generation error", e);
        return just(request).transform(processor);
      }

      return just(request).transform(processMessageWithCache(key, processor));
    });
  }

  private Function<Publisher<CoreEvent>, Publisher<CoreEvent>> processMessageWithCache(String key, Processor messageProcessor) {
    return stream -> from(stream).flatMap(request -> {
      // Lock-free fast path: a hit is answered without touching any lock.
      CoreEvent cachedResponse = lookupEventInCache(key);
      if (cachedResponse != null) {
        return just(createResponseEvent(request, cachedResponse));
      }

      final Lock lock = getLock(key);
      // If the key's lock is uncontended, the miss is handled on the current thread.
      if (lock.tryLock()) {
        try {
          return cacheAwareProcess(key, messageProcessor, request);
        } finally {
          lock.unlock();
        }
      } else if (!this.schedulerService.isCurrentThreadForCpuWork()) {
        lock.lock();
        try {
          return cacheAwareProcess(key, messageProcessor, request);
        } finally {
          lock.unlock();
        }
      } else {
        // On a CPU-work thread, the blocking wait is moved to the lock scheduler unless a
        // transaction is active, in which case the work stays on the current thread.
        Mono<CoreEvent> publisher = just(request);

        if (!isTransactionActive()) {
          // Fails fast with a `NullPointerException` if `start` has not created the scheduler yet.
          Objects.requireNonNull(getLockScheduler());
          publisher = publisher.publishOn(fromExecutorService(getLockScheduler()));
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

  /**
   * Rechecks the cache, since another holder of the key's lock may have stored a response while
   * this request waited.
   */
  private Mono<? extends CoreEvent> cacheAwareProcess(String key, Processor messageProcessor, CoreEvent request) {
    CoreEvent cachedResponse = lookupEventInCache(key);
    if (cachedResponse != null) {
      return just(createResponseEvent(request, cachedResponse));
    }

    // Without synchronized access, the request is processed and its response stored with no
    // further locking. Concurrent misses on one key may therefore each run the processor.
    if (!isSynchronizedAccess()) {
      return just(request).transform(messageProcessor)
          .doOnNext(Exceptions.checkedConsumer(r -> storeResponse(r, key)));
    }

    Mono<CoreEvent> publisher = just(request);

    // Same thread switch as in the contended path: the work moves to the lock scheduler only when
    // no transaction is active.
    if (!isTransactionActive()) {
      publisher = publisher.publishOn(fromExecutorService(getLockScheduler()));
    }

    // Takes the key's lock again on the thread that now runs, and checks the cache once more, so
    // that only the first holder computes and stores the response.
    return publisher.handle((req, sink) -> {
      Lock lock = getLock(key);
      lock.lock();
      try {
        CoreEvent innerCachedResponse = lookupEventInCache(key);
        if (innerCachedResponse != null) {
          sink.next(createResponseEvent(request, innerCachedResponse));
          return;
        }

        // `block` keeps the lock held until the processor has finished and its response has been
        // stored. An empty result completes the sink without emitting anything.
        final CoreEvent response = just(req)
            .transform(messageProcessor)
            .doOnNext(Exceptions.checkedConsumer(r -> storeResponse(r, key)))
            .block();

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
    // The cached event is copied into the requesting event's context before the response generator
    // combines it with the request, so the stored event itself is never handed out.
    return responseGenerator.create(event, muleEventCopier.createEventCopy(cachedResponse, event.getContext()));
  }

  /**
   * Responses with a stream payload are returned but never stored. For other responses, any
   * repeatable payload is consumed before a copy bound to the response's own context is stored.
   */
  private void storeResponse(CoreEvent response, String key) {
    final boolean copy;
    if (response != null) {
      copy = !response.getMessage().getPayload().getDataType().isStreamType();
    } else {
      copy = true;
    }

    if (copy) {
      final CoreEvent responseCopy =
          muleEventCopier.createEventCopy(consumeRepeatablePayload(response), response.getContext());
      store(key, responseCopy);
    }
  }

  /**
   * Wraps `retrieve`; a null result is a miss, and hits and misses are only logged at debug level.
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

  /**
   * With synchronized access on, the key must be a String (for example, an Integer key raises
   * `IllegalArgumentException`). A null key passes this check and goes on to the lock factory.
   * With it off, the shared no-op lock is returned.
   */
  protected Lock getLock(Serializable key) {
    Lock lock = null;
    if (isSynchronizedAccess()) {
      if (key != null && !(key instanceof String))
        throw new IllegalArgumentException(
                                           format("Cannot synchronize cache key. Key  must be '%s' but was '%s'",
                                                  String.class.getName(), key.getClass().getName()));
      lock = getLockFactory().createLock((String) key);
    } else {
      lock = NO_OP_LOCK;
    }
    return lock;
  }

  /**
   * Subclass hook receiving an already copied event to keep under the key.
   */
  protected abstract void store(String key, CoreEvent event);

  /**
   * Subclass hook returning the stored event for the key, or null on a miss.
   */
  protected abstract CoreEvent retrieve(String key);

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

  /**
   * Switches between per-key locking and the no-op lock; `getLock` and `cacheAwareProcess` read it
   * on every request.
   */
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
  public void setMuleContext(MuleContext muleContext) {
    this.muleContext = muleContext;
  }

  /**
   * Returns null before `start`.
   */
  protected Scheduler getLockScheduler() {
    return this.lockScheduler;
  }
}
