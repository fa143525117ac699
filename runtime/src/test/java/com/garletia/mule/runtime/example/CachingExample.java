package com.garletia.mule.runtime.example;

import com.garletia.mule.runtime.cache.internal.InvalidateCacheMessageProcessor;
import com.garletia.mule.runtime.cache.internal.InvalidateKeyMessageProcessor;
import com.garletia.mule.runtime.cache.internal.ObjectStoreCachingStrategy;
import com.garletia.mule.runtime.cache.internal.keygenerator.ExpressionMuleEventKeyGenerator;
import com.garletia.mule.runtime.example.host.MiniHost;

import java.util.concurrent.atomic.AtomicInteger;

import org.mule.runtime.api.message.Message;
import org.mule.runtime.core.api.event.CoreEvent;
import org.mule.runtime.core.api.processor.Processor;
import org.mule.runtime.core.internal.event.DefaultEventContext;

/**
 * Caches a flow's response with {@code ObjectStoreCachingStrategy}: each argument is sent as a payload through a "flow"
 * that upper-cases it and counts its runs; a repeated payload is answered from the cache. An argument "-key" invalidates
 * the next payload's key, "-all" the whole cache. With "-expr EXPR" the key is the expression's value (e.g.
 * "payload") instead of the payload's SHA-256.
 */
public class CachingExample {

  public static void main(String[] args) throws Exception {
    MiniHost host = new MiniHost("caching-example");
    AtomicInteger flowRuns = new AtomicInteger();
    Processor flow = event -> {
      flowRuns.incrementAndGet();
      String upper = String.valueOf(event.getMessage().getPayload().getValue()).toUpperCase();
      return CoreEvent.builder(event).message(Message.of(upper)).build();
    };

    ObjectStoreCachingStrategy strategy = host.inject(new ObjectStoreCachingStrategy());
    strategy.setName("example");
    int first = 0;
    // "-expr" is recognised only as the first argument and only when a value follows; payload
    // arguments then start at index 2.
    if (args.length > 1 && args[0].equals("-expr")) {
      strategy.setKeyGenerator(keyGenerator(args[1]));
      first = 2;
    }
    // The strategy is initialised and started before any request goes through it.
    strategy.initialise();
    strategy.start();
    InvalidateKeyMessageProcessor invalidateKey = host.inject(new InvalidateKeyMessageProcessor());
    invalidateKey.setCachingStrategy(strategy);
    // Invalidation uses the same expression as the cache, so the key it drops matches the key the
    // cache stored.
    if (first == 2) {
      invalidateKey.setKeyGenerator(keyGenerator(args[1]));
    }
    invalidateKey.initialise();
    InvalidateCacheMessageProcessor invalidateAll = host.inject(new InvalidateCacheMessageProcessor());
    invalidateAll.setCachingStrategy(strategy);

    boolean dropNextKey = false;
    for (int i = first; i < args.length; i++) {
      // A trailing "-key" with no payload after it does nothing.
      if (args[i].equals("-key")) {
        dropNextKey = true;
        continue;
      }
      if (args[i].equals("-all")) {
        invalidateAll.process(event("all"));
        System.out.println("cache invalidated");
        continue;
      }
      CoreEvent request = event(args[i]);
      // The key is dropped before the lookup, so this request always runs the flow.
      if (dropNextKey) {
        invalidateKey.process(request);
        System.out.println("key of '" + args[i] + "' invalidated");
        dropNextKey = false;
      }
      // A hit is detected only by the run counter staying the same across process().
      int before = flowRuns.get();
      CoreEvent response = strategy.process(request, flow);
      System.out.println(args[i] + " -> " + response.getMessage().getPayload().getValue()
          + (flowRuns.get() == before ? " (from cache)" : " (flow ran)"));
    }
    System.out.println("flow ran " + flowRuns.get() + " time(s)");
    strategy.stop();
    strategy.dispose();
  }

  private static ExpressionMuleEventKeyGenerator keyGenerator(String expression) {
    ExpressionMuleEventKeyGenerator generator = new ExpressionMuleEventKeyGenerator();
    generator.setExpression(expression);
    return generator;
  }

  private static CoreEvent event(String payload) {
    return CoreEvent.builder(new DefaultEventContext("caching-example")).message(Message.of(payload)).build();
  }
}
