/*
 * Removes the cache entry matching an event from an invalidatable caching strategy and passes the
 * event on unchanged. The key comes from this processor's own generator, so an entry is removed
 * only if that generator yields the same key the strategy used when storing. Both default to the
 * SHA-256 generator. `initialise` must run before `process`, and a caching strategy must be set.
 */
package com.garletia.mule.runtime.cache.internal;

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

public class InvalidateKeyMessageProcessor extends AbstractComponent implements Processor, Initialisable {

  private InvalidatableCachingStrategy cachingStrategy;
  private MuleEventKeyGenerator keyGenerator = new SHA256MuleEventKeyGenerator();

  @Inject
  private MuleContext muleContext;

  @Override
  public void initialise() throws InitialisationException {
    // Initialises whichever generator is configured at that time, passing the Mule context.
    LifecycleUtils.initialiseIfNeeded(keyGenerator, true, muleContext);
  }

  @Override
  public CoreEvent process(CoreEvent event) throws MuleException {
    // Key generation errors propagate to the caller here, unlike the caching path, which falls
    // back to uncached processing.
    String key = keyGenerator.generateKey(event);
    cachingStrategy.invalidate(key);
    return event;
  }

  public InvalidatableCachingStrategy getCachingStrategy() {
    return cachingStrategy;
  }

  public void setCachingStrategy(InvalidatableCachingStrategy cachingStrategy) {
    this.cachingStrategy = cachingStrategy;
  }

  public MuleEventKeyGenerator getKeyGenerator() {
    return keyGenerator;
  }

  public void setKeyGenerator(MuleEventKeyGenerator keyGenerator) {
    this.keyGenerator = keyGenerator;
  }

}
