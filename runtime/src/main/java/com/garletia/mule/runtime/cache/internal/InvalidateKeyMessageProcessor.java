/*
 * Removes a cache entry as an event passes through a flow: a key is derived from the event by the
 * current key generator, passed to an invalidatable caching strategy, and the event is returned
 * unchanged. The generator defaults to a SHA-256 based one and is initialised with the Mule
 * context in initialise, so a caching strategy must be set before process runs. Both setters
 * consult the injected feature flagging service, so it must be injected before either setter is
 * called.
 */
package com.garletia.mule.runtime.cache.internal;

import com.garletia.mule.runtime.cache.api.CachingStrategy;
import com.garletia.mule.runtime.cache.api.InvalidatableCachingStrategy;
import com.garletia.mule.runtime.cache.api.key.MuleEventKeyGenerator;
import com.garletia.mule.runtime.cache.internal.keygenerator.ExpressionMuleEventKeyGenerator;
import com.garletia.mule.runtime.cache.internal.keygenerator.SHA256MuleEventKeyGenerator;

import jakarta.inject.Inject;

import org.mule.runtime.api.component.AbstractComponent;
import org.mule.runtime.api.config.FeatureFlaggingService;
import org.mule.runtime.api.exception.MuleException;
import org.mule.runtime.api.lifecycle.Initialisable;
import org.mule.runtime.api.lifecycle.InitialisationException;
import org.mule.runtime.core.api.MuleContext;
import org.mule.runtime.core.api.event.CoreEvent;
import org.mule.runtime.core.api.lifecycle.LifecycleUtils;
import org.mule.runtime.core.api.processor.Processor;
import org.mule.runtime.features.api.MuleRuntimeFeature;

public class InvalidateKeyMessageProcessor extends AbstractComponent implements Processor, Initialisable {

  private InvalidatableCachingStrategy cachingStrategy;
  private MuleEventKeyGenerator keyGenerator = new SHA256MuleEventKeyGenerator();

  @Inject
  private MuleContext muleContext;

  private FeatureFlaggingService featureFlaggingService;

  public InvalidateKeyMessageProcessor() {
  }

  @Override
  public void initialise() throws InitialisationException {
    // Initialises whichever generator is current, default or replaced, so a replacement set after
    // this call is not initialised here.
    LifecycleUtils.initialiseIfNeeded(keyGenerator, true, muleContext);
  }

  @Override
  public CoreEvent process(CoreEvent event) throws MuleException {
    String key = keyGenerator.generateKey(event);
    // With no caching strategy set, this dereferences null and throws a NullPointerException.
    cachingStrategy.invalidate(key);
    return event;
  }

  public InvalidatableCachingStrategy getCachingStrategy() {
    return cachingStrategy;
  }

  public void setCachingStrategy(InvalidatableCachingStrategy cachingStrategy) {
    // The strategy goes through checkInternalUse with the feature flagging service, and its
    // returned value is what gets stored.
    this.cachingStrategy = CachingStrategy.checkInternalUse(featureFlaggingService, cachingStrategy);
  }

  public void setKeyGenerator(MuleEventKeyGenerator keyGenerator) {
    // Any generator that is not expression based is rejected while the serialize-message-in-cache
    // feature is on, e.g. a SHA-256 generator throws; with the feature off, any generator is
    // accepted.
    if (!(keyGenerator instanceof ExpressionMuleEventKeyGenerator)
        && featureFlaggingService.isEnabled(MuleRuntimeFeature.SERIALIZE_MESSAGE_IN_CACHE)) {
      throw new UnsupportedOperationException(
                                              "`" + keyGenerator.getClass().getSimpleName() + "` is for internal use only.");
    }
    this.keyGenerator = keyGenerator;
  }

  @Inject
  public void setFeatureFlaggingService(FeatureFlaggingService featureFlaggingService) {
    this.featureFlaggingService = featureFlaggingService;
  }
}
