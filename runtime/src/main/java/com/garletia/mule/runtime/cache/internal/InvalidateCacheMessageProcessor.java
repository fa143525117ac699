/*
 * Clears the configured caching strategy's cache for every event that passes through, then hands
 * that same event on unchanged. The strategy is vetted when it is set, so
 * setFeatureFlaggingService must run before setCachingStrategy.
 */
package com.garletia.mule.runtime.cache.internal;

import com.garletia.mule.runtime.cache.api.CachingStrategy;
import com.garletia.mule.runtime.cache.api.InvalidatableCachingStrategy;

import jakarta.inject.Inject;

import org.mule.runtime.api.component.AbstractComponent;
import org.mule.runtime.api.config.FeatureFlaggingService;
import org.mule.runtime.api.exception.MuleException;
import org.mule.runtime.core.api.event.CoreEvent;
import org.mule.runtime.core.api.processor.Processor;
import org.mule.runtime.core.api.processor.ReactiveProcessor;

/**
 * <code>InvalidateCacheMessageProcessor</code> invalidates the cache of its configured caching strategy.
 */
public class InvalidateCacheMessageProcessor extends AbstractComponent implements Processor {

  private FeatureFlaggingService featureFlaggingService;
  private InvalidatableCachingStrategy cachingStrategy;

  @Override
  public CoreEvent process(CoreEvent event) throws MuleException {
    cachingStrategy.invalidate();
    // Invalidation only changes the cache; the message is not altered.
    return event;
  }

  public InvalidatableCachingStrategy getCachingStrategy() {
    return cachingStrategy;
  }

  public void setCachingStrategy(InvalidatableCachingStrategy cachingStrategy) {
    // Throws UnsupportedOperationException for a strategy other than AbstractCachingStrategy while
    // SERIALIZE_MESSAGE_IN_CACHE is enabled.
    this.cachingStrategy = CachingStrategy.checkInternalUse(featureFlaggingService, cachingStrategy);
  }

  @Override
  public ReactiveProcessor.ProcessingType getProcessingType() {
    // Reports BLOCKING so the runtime runs this processor as blocking work.
    return ReactiveProcessor.ProcessingType.BLOCKING;
  }

  @Inject
  public void setFeatureFlaggingService(FeatureFlaggingService featureFlaggingService) {
    this.featureFlaggingService = featureFlaggingService;
  }
}
