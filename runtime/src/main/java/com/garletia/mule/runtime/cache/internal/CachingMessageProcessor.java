package com.garletia.mule.runtime.cache.internal;

import com.garletia.mule.runtime.cache.api.CachingStrategy;

import jakarta.inject.Inject;

import java.util.ArrayList;
import java.util.List;

import org.mule.runtime.api.component.AbstractComponent;
import org.mule.runtime.api.config.FeatureFlaggingService;
import org.mule.runtime.api.exception.MuleException;
import org.mule.runtime.api.lifecycle.InitialisationException;
import org.mule.runtime.api.lifecycle.Lifecycle;
import org.mule.runtime.core.api.MuleContext;
import org.mule.runtime.core.api.el.ExtendedExpressionManager;
import org.mule.runtime.core.api.event.CoreEvent;
import org.mule.runtime.core.api.lifecycle.LifecycleUtils;
import org.mule.runtime.core.api.processor.Processor;

/**
 * The {@code ee:cache} scope: runs its processors through the caching strategy when the filter expression holds for the
 * event, and straight through otherwise.
 */
public class CachingMessageProcessor extends AbstractComponent implements Processor, Lifecycle {

  /**
   * Defaults to caching every event. Boolean.parseBoolean ignores case, so only a value whose text
   * is "true" uses the cache. A null value reads as "null", so the event goes straight through.
   */
  private String filterExpression = "true";
  private CachingStrategy cachingStrategy;
  private List<Processor> messageProcessors = new ArrayList<>();

  @Inject
  private ExtendedExpressionManager expressionManager;

  @Inject
  private MuleContext muleContext;

  private FeatureFlaggingService featureFlaggingService;

  /**
   * Built once, so the strategy always gets the same Processor. It runs the processors exactly as
   * the uncached path does.
   */
  private final Processor chain = this::processChain;

  @Override
  public void initialise() throws InitialisationException {
    for (Processor processor : messageProcessors) {
      // The scope owns the lifecycle of its processors. Each phase is passed on to them in list
      // order, using this component's MuleContext.
      LifecycleUtils.initialiseIfNeeded(processor, true, muleContext);
    }
  }

  @Override
  public void start() throws MuleException {
    for (Processor processor : messageProcessors) {
      LifecycleUtils.startIfNeeded(processor);
    }
  }

  @Override
  public void stop() throws MuleException {
    for (Processor processor : messageProcessors) {
      LifecycleUtils.stopIfNeeded(processor);
    }
  }

  @Override
  public void dispose() {
    for (Processor processor : messageProcessors) {
      LifecycleUtils.disposeIfNeeded(processor, org.slf4j.LoggerFactory.getLogger(getClass()));
    }
  }

  @Override
  public CoreEvent process(CoreEvent event) throws MuleException {
    if (Boolean.parseBoolean(String.valueOf(expressionManager.evaluate(filterExpression, event).getValue()))) {
      return cachingStrategy.process(event, chain);
    }
    return processChain(event);
  }

  private CoreEvent processChain(CoreEvent event) throws MuleException {
    CoreEvent current = event;
    for (Processor processor : messageProcessors) {
      current = processor.process(current);
      // A processor that returns null ends the chain. The remaining processors are skipped, and
      // null goes back to the caller or the strategy.
      if (current == null) {
        return null;
      }
    }
    return current;
  }

  public void setFilterExpression(String filterExpression) {
    this.filterExpression = filterExpression;
  }

  public void setCachingStrategy(CachingStrategy cachingStrategy) {
    // The strategy is passed through checkInternalUse with the feature flagging service held at
    // the time of this call, and the result is stored.
    this.cachingStrategy = CachingStrategy.checkInternalUse(featureFlaggingService, cachingStrategy);
  }

  public CachingStrategy getCachingStrategy() {
    return cachingStrategy;
  }

  public void setMessageProcessors(List<Processor> messageProcessors) {
    this.messageProcessors = messageProcessors;
  }

  @Inject
  public void setFeatureFlaggingService(FeatureFlaggingService featureFlaggingService) {
    this.featureFlaggingService = featureFlaggingService;
  }
}
