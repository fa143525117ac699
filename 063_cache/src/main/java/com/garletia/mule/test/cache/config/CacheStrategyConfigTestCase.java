/*
 * Loads cache-strategy-config.xml, runs the processWithCache flow and checks only that it returns
 * an event. TestCachingStrategy is a minimal strategy: the blocking process method always throws,
 * so all of its behaviour comes from transformProcessor.
 */
package com.garletia.mule.test.cache.config;

import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.not;
import static org.hamcrest.Matchers.nullValue;

import com.garletia.mule.runtime.cache.api.CachingStrategy;
import com.garletia.mule.test.cache.AbstractCacheFunctionalTestCase;

import io.qameta.allure.Feature;

import org.junit.Rule;
import org.junit.Test;
import org.mule.runtime.api.exception.MuleException;
import org.mule.runtime.core.api.event.CoreEvent;
import org.mule.runtime.core.api.processor.Processor;
import org.mule.runtime.core.api.processor.ReactiveProcessor;
import org.mule.tck.junit4.rule.SystemProperty;

import reactor.core.publisher.Flux;

@Feature("Cache scope")
public class CacheStrategyConfigTestCase extends AbstractCacheFunctionalTestCase {

  @Rule
  public SystemProperty disableSerializeMessageInCache = new SystemProperty("mule.serialize.message.in.cache", "false");

  @Override
  protected String getConfigFile() {
    return "config/cache-strategy-config.xml";
  }

  @Test
  public void appWithCustomCachingStrategyStartsCorrectly() throws Exception {
    assertThat(flowRunner("processWithCache").run(), not(nullValue()));
  }

  /**
   * A CachingStrategy for testing.
   *
   */
  public static class TestCachingStrategy implements CachingStrategy {

    @Override
    public CoreEvent process(CoreEvent request, Processor messageProcessor) throws MuleException {
      // Every blocking call through this strategy fails with UnsupportedOperationException.
      throw new UnsupportedOperationException();
    }

    @Override
    public ReactiveProcessor transformProcessor(Processor processor) {
      // Wraps the incoming publisher in a Flux and applies the processor, which as a
      // ReactiveProcessor maps one event publisher to another; no caching happens here, and events
      // simply pass through the processor.
      return publisher -> Flux.from(publisher).transform(processor);
    }
  }
}
