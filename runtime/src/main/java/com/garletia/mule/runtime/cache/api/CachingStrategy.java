package com.garletia.mule.runtime.cache.api;

import com.garletia.mule.runtime.cache.api.key.MuleEventKeyGenerator;
import com.garletia.mule.runtime.cache.api.response.MuleEventCopier;
import com.garletia.mule.runtime.cache.api.response.ResponseGenerator;
import com.garletia.mule.runtime.cache.internal.AbstractCachingStrategy;
import com.garletia.mule.runtime.cache.internal.keygenerator.ExpressionMuleEventKeyGenerator;

import org.mule.api.annotation.NoImplement;
import org.mule.runtime.api.config.FeatureFlaggingService;
import org.mule.runtime.api.exception.MuleException;
import org.mule.runtime.core.api.event.CoreEvent;
import org.mule.runtime.core.api.processor.Processor;
import org.mule.runtime.core.api.processor.ReactiveProcessor;
import org.mule.runtime.core.internal.util.func.Exceptions;
import org.mule.runtime.core.internal.util.rx.Operators;
import org.mule.runtime.features.api.MuleRuntimeFeature;

import reactor.core.publisher.Flux;

/**
 * <code>CachingStrategy</code> can store arbitrary data objects in a temporal cache.
 */
@Deprecated(since = "4.11", forRemoval = true)
@NoImplement
public interface CachingStrategy {

  /**
   * Returns the strategy unchanged, or throws if the message serialization feature is on and it is
   * not an AbstractCachingStrategy.
   */
  static CachingStrategy checkInternalUse(FeatureFlaggingService ffs, CachingStrategy cachingStrategy) {
    doCheckInternalUse(ffs, cachingStrategy, CachingStrategy.class.getName());
    return cachingStrategy;
  }

  static InvalidatableCachingStrategy checkInternalUse(FeatureFlaggingService ffs,
                                                       InvalidatableCachingStrategy cachingStrategy) {
    doCheckInternalUse(ffs, cachingStrategy, InvalidatableCachingStrategy.class.getName());
    return cachingStrategy;
  }

  private static void doCheckInternalUse(FeatureFlaggingService ffs, Object cachingStrategy, String className) {
    // Both conditions must hold: with the feature flag off, any implementation is accepted.
    if (!(cachingStrategy instanceof AbstractCachingStrategy) && ffs.isEnabled(MuleRuntimeFeature.SERIALIZE_MESSAGE_IN_CACHE)) {
      throw new UnsupportedOperationException("`" + className + "` is for internal use only.");
    }
  }

  /**
   * Only ExpressionMuleEventKeyGenerator passes while the serialization flag is enabled; any other
   * generator is rejected by its simple class name.
   */
  static MuleEventKeyGenerator checkInternalUse(FeatureFlaggingService ffs, MuleEventKeyGenerator keyGenerator) {
    if (!(keyGenerator instanceof ExpressionMuleEventKeyGenerator)
        && ffs.isEnabled(MuleRuntimeFeature.SERIALIZE_MESSAGE_IN_CACHE)) {
      throw new UnsupportedOperationException("`" + keyGenerator.getClass().getSimpleName() + "` is for internal use only.");
    }
    return keyGenerator;
  }

  /**
   * With the serialization flag enabled, every ResponseGenerator is rejected, including the
   * default one; the flag is only checked when a setter is called.
   */
  static ResponseGenerator checkInternalUse(FeatureFlaggingService ffs, ResponseGenerator responseGenerator) {
    if (ffs.isEnabled(MuleRuntimeFeature.SERIALIZE_MESSAGE_IN_CACHE)) {
      throw new UnsupportedOperationException("`ResponseGenerator` is for internal use only.");
    }
    return responseGenerator;
  }

  /**
   * With the serialization flag enabled, every custom MuleEventCopier is rejected; it is accepted
   * only while the flag is off.
   */
  static MuleEventCopier checkInternalUse(FeatureFlaggingService ffs, MuleEventCopier muleEventCopier) {
    if (ffs.isEnabled(MuleRuntimeFeature.SERIALIZE_MESSAGE_IN_CACHE)) {
      throw new UnsupportedOperationException("`MuleEventCopier` is for internal use only.");
    }
    return muleEventCopier;
  }

  /**
   * Implements a caching strategy for a single processor. The processor is intended to execute only if there is no suitable
   * record in the cache or the record has expired.
   *
   * @param event the event to process
   * @param processor blocking processor that executes after the resource was not obtained from the cache
   * @return the event from the cache or the processor result
   * @throws MuleException
   */
  CoreEvent process(CoreEvent event, Processor processor) throws MuleException;

  /**
   * A {@link ReactiveProcessor} that applies cache strategy.
   *
   * @param processor the processor to decorate to add caching capabilities.
   * @return The cached decorated {@link ReactiveProcessor}.
   */
  default ReactiveProcessor transformProcessor(Processor processor) {
    // A null result from process drops the event instead of failing the stream; checked exceptions
    // are wrapped so they can pass through the functional call.
    return publisher -> Flux.from(publisher)
        .handle(Operators.nullSafeMap(Exceptions.checkedFunction(request -> process(request, processor))));
  }

}
