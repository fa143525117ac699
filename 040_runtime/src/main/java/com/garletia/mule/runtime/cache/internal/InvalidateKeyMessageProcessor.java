/*
 * For each event, a key is derived from the event and only the matching cache entry is
 * invalidated; the event itself is returned unchanged. An entry is removed only when this
 * generator yields the same key the strategy produced when storing, and both default to the SHA256
 * generator. initialise must run before process.
 */
package com.garletia.mule.runtime.cache.internal;

import com.garletia.mule.runtime.cache.api.CachingStrategy;
import com.garletia.mule.runtime.cache.api.InvalidatableCachingStrategy;
import com.garletia.mule.runtime.cache.api.key.MuleEventKeyGenerator;
import com.garletia.mule.runtime.cache.internal.keygenerator.SHA256MuleEventKeyGenerator;

import jakarta.inject.Inject;

import org.mule.runtime.api.component.AbstractComponent;
import org.mule.runtime.api.exception.MuleException;
import org.mule.runtime.api.lifecycle.Initialisable;
import org.mule.runtime.api.lifecycle.InitialisationException;
import org.mule.runtime.core.api.MuleContext;
import org.mule.runtime.core.api.event.CoreEvent;
import org.mule.runtime.core.api.lifecycle.LifecycleUtils;
import org.mule.runtime.core.api.processor.Processor;

/**
 * Invalidates an entry in the associated cached strategy.
 *
 *
 */
public class InvalidateKeyMessageProcessor extends AbstractComponent implements Processor, Initialisable {

  private InvalidatableCachingStrategy cachingStrategy;
  /**
   * A generator swapped in through the setter after initialise is not initialised by this class.
   */
  private MuleEventKeyGenerator keyGenerator = new SHA256MuleEventKeyGenerator();

  @Inject
  private MuleContext muleContext;

  @Override
  public void initialise() throws InitialisationException {
    // Initialises the key generator with the injected context.
    LifecycleUtils.initialiseIfNeeded(this.keyGenerator, true, muleContext);
  }

  @Override
  public CoreEvent process(CoreEvent event) throws MuleException {
    // A key generation failure propagates here and nothing is invalidated, whereas the caching
    // strategy falls back to uncached processing.
    final String key = keyGenerator.generateKey(event);
    cachingStrategy.invalidate(key);
    return event;
  }

  public InvalidatableCachingStrategy getCachingStrategy() {
    return cachingStrategy;
  }

  public void setCachingStrategy(InvalidatableCachingStrategy cachingStrategy) {
    // The same checkInternalUse pass-through applies as for cache-wide invalidation.
    this.cachingStrategy = CachingStrategy.checkInternalUse(cachingStrategy);
  }

  public MuleEventKeyGenerator getKeyGenerator() {
    return keyGenerator;
  }

  public void setKeyGenerator(MuleEventKeyGenerator keyGenerator) {
    this.keyGenerator = keyGenerator;
  }

}
