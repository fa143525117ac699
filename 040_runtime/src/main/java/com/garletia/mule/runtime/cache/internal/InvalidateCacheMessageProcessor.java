/*
 * When an event passes through, every entry held by the configured strategy is invalidated and the
 * same event is returned unchanged. A strategy must be set through the setter before any event is
 * processed.
 */
package com.garletia.mule.runtime.cache.internal;

import com.garletia.mule.runtime.cache.api.CachingStrategy;
import com.garletia.mule.runtime.cache.api.InvalidatableCachingStrategy;

import org.mule.runtime.api.component.AbstractComponent;
import org.mule.runtime.api.exception.MuleException;
import org.mule.runtime.core.api.event.CoreEvent;
import org.mule.runtime.core.api.processor.Processor;
import org.mule.runtime.core.api.processor.ReactiveProcessor;

/**
 * Invalidates all entries in the associated cached strategy.
 *
 *
 */
public class InvalidateCacheMessageProcessor extends AbstractComponent implements Processor {

  private InvalidatableCachingStrategy cachingStrategy;

  @Override
  public CoreEvent process(CoreEvent event) throws MuleException {
    cachingStrategy.invalidate();
    return event;
  }

  public InvalidatableCachingStrategy getCachingStrategy() {
    return cachingStrategy;
  }

  public void setCachingStrategy(InvalidatableCachingStrategy cachingStrategy) {
    // The value stored is whatever CachingStrategy.checkInternalUse returns for the given
    // strategy, not the argument itself.
    this.cachingStrategy = CachingStrategy.checkInternalUse(cachingStrategy);
  }

  /**
   * Declared BLOCKING so the runtime treats the synchronous invalidate call as possibly blocking
   * work.
   */
  @Override
  public ReactiveProcessor.ProcessingType getProcessingType() {
    return ReactiveProcessor.ProcessingType.BLOCKING;
  }

}
