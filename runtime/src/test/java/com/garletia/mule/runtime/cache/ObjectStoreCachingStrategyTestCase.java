package com.garletia.mule.runtime.cache;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.garletia.mule.runtime.cache.internal.CachingMessageProcessor;
import com.garletia.mule.runtime.cache.internal.InvalidateCacheMessageProcessor;
import com.garletia.mule.runtime.cache.internal.InvalidateKeyMessageProcessor;
import com.garletia.mule.runtime.cache.internal.ObjectStoreCachingStrategy;
import com.garletia.mule.runtime.cache.internal.eventcopier.SerializableMuleEventCopier;
import com.garletia.mule.runtime.cache.internal.keygenerator.ExpressionMuleEventKeyGenerator;
import com.garletia.mule.runtime.cache.internal.keygenerator.SHA256MuleEventKeyGenerator;
import com.garletia.mule.runtime.example.host.MiniHost;
import com.garletia.mule.runtime.module.serialization.kryo.internal.KryoObjectSerializer;

import java.io.ByteArrayInputStream;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.mule.runtime.api.message.Message;
import org.mule.runtime.core.api.event.CoreEvent;
import org.mule.runtime.core.api.processor.Processor;
import org.mule.runtime.core.internal.event.DefaultEventContext;
import org.mule.runtime.features.api.MuleRuntimeFeature;

/**
 * MiniHost stands in for the runtime's injector and registry for the strategy and processors.
 */
class ObjectStoreCachingStrategyTestCase {

  private MiniHost host;
  private final AtomicInteger runs = new AtomicInteger();
  /**
   * Each run puts its count in the payload and a variable, so a served answer shows which run made
   * it.
   */
  private final Processor flow = event -> {
    runs.incrementAndGet();
    return CoreEvent.builder(event).message(Message.of("answer " + runs.get())).addVariable("run", runs.get()).build();
  };
  private ObjectStoreCachingStrategy strategy;

  @BeforeEach
  void setUp() throws Exception {
    host = new MiniHost("cache-test");
    // Injected before the setters run; name and generators must be set before initialise.
    strategy = host.inject(new ObjectStoreCachingStrategy());
    strategy.setName("test");
  }

  private void start() throws Exception {
    strategy.initialise();
    strategy.start();
  }

  private static CoreEvent event(Object payload) {
    // Every event gets a new context, so two events with equal payloads differ only in context.
    return CoreEvent.builder(new DefaultEventContext("cache-test")).message(Message.of(payload)).build();
  }

  @Test
  void secondCallIsServedFromTheCacheInTheRequestsOwnContext() throws Exception {
    start();
    CoreEvent first = strategy.process(event("a"), flow);
    CoreEvent secondRequest = event("a");
    CoreEvent second = strategy.process(secondRequest, flow);
    assertEquals(1, runs.get());
    assertEquals("answer 1", second.getMessage().getPayload().getValue());
    // The served event keeps the first run's variables but carries the second request's context.
    assertEquals(1, second.getVariables().get("run").getValue());
    assertEquals(secondRequest.getContext(), second.getContext());
    assertNotEquals(first.getContext(), second.getContext());
    strategy.process(event("b"), flow);
    assertEquals(2, runs.get());
  }

  @Test
  void invalidateKeyDropsOneEntryAndInvalidateCacheAll() throws Exception {
    start();
    strategy.process(event("a"), flow);
    strategy.process(event("b"), flow);
    InvalidateKeyMessageProcessor invalidateKey = host.inject(new InvalidateKeyMessageProcessor());
    invalidateKey.setCachingStrategy(strategy);
    invalidateKey.initialise();
    CoreEvent request = event("a");
    // The event passes through unchanged; only the entry for "a" is dropped, so "a" runs again and
    // "b" is served: 3 runs.
    assertEquals(request, invalidateKey.process(request));
    strategy.process(event("a"), flow);
    strategy.process(event("b"), flow);
    assertEquals(3, runs.get());

    InvalidateCacheMessageProcessor invalidateAll = host.inject(new InvalidateCacheMessageProcessor());
    invalidateAll.setCachingStrategy(strategy);
    // The payload does not matter; every entry is dropped, so "a" and "b" both run again: 5 runs.
    invalidateAll.process(event("x"));
    strategy.process(event("a"), flow);
    strategy.process(event("b"), flow);
    assertEquals(5, runs.get());
  }

  @Test
  void expressionKeyGeneratorKeysByTheExpressionValue() throws Exception {
    ExpressionMuleEventKeyGenerator generator = new ExpressionMuleEventKeyGenerator();
    generator.setExpression("#[payload.id]");
    strategy.setKeyGenerator(generator);
    start();
    // The key is payload.id alone, so a different v still hits the entry for id 1.
    strategy.process(event(Map.of("id", "1", "v", "x")), flow);
    CoreEvent hit = strategy.process(event(Map.of("id", "1", "v", "y")), flow);
    assertEquals(1, runs.get());
    assertEquals("answer 1", hit.getMessage().getPayload().getValue());
    strategy.process(event(Map.of("id", "2")), flow);
    assertEquals(2, runs.get());
  }

  @Test
  void cacheScopeCachesOnlyWhatItsFilterLetsThrough() throws Exception {
    start();
    CachingMessageProcessor cache = host.inject(new CachingMessageProcessor());
    cache.setCachingStrategy(strategy);
    cache.setFilterExpression("#[vars.cacheable]");
    cache.setMessageProcessors(List.of(flow));
    cache.initialise();
    CoreEvent cacheable = CoreEvent.builder(event("a")).addVariable("cacheable", true).build();
    CoreEvent notCacheable = CoreEvent.builder(event("a")).addVariable("cacheable", false).build();
    // Run 1 fills the cache; the next cacheable call is served from it, while the filtered-out
    // call runs the flow as run 2.
    cache.process(cacheable);
    assertEquals("answer 1", cache.process(cacheable).getMessage().getPayload().getValue());
    assertEquals("answer 2", cache.process(notCacheable).getMessage().getPayload().getValue());
    assertEquals(2, runs.get());
  }

  @Test
  void streamPayloadsBypassTheCache() throws Exception {
    start();
    // A stream payload is never cached, so each call runs the flow.
    strategy.process(event(new ByteArrayInputStream(new byte[] {1})), flow);
    strategy.process(event(new ByteArrayInputStream(new byte[] {1})), flow);
    assertEquals(2, runs.get());
  }

  @Test
  void sha256KeyDependsOnThePayloadOnly() {
    SHA256MuleEventKeyGenerator generator = new SHA256MuleEventKeyGenerator();
    assertEquals(generator.generateKey(event("a")), generator.generateKey(event("a")));
    // A String and its bytes give the same key, so the key comes from the payload's content, not
    // its type.
    assertEquals(generator.generateKey(event("a")), generator.generateKey(event("a".getBytes())));
    assertNotEquals(generator.generateKey(event("a")), generator.generateKey(event("b")));
  }

  @Test
  void withMessageSerializationOnlyExpressionKeysAreAccepted() {
    // With message serialization on, only expression key generators are accepted and the
    // serializable copier is refused.
    host.enable(MuleRuntimeFeature.SERIALIZE_MESSAGE_IN_CACHE);
    assertThrows(UnsupportedOperationException.class, () -> strategy.setKeyGenerator(new SHA256MuleEventKeyGenerator()));
    strategy.setKeyGenerator(new ExpressionMuleEventKeyGenerator());
    assertThrows(UnsupportedOperationException.class, () -> strategy.setMuleEventCopier(new SerializableMuleEventCopier()));
  }

  @Test
  void serializableCopierServesADeepCopy() throws Exception {
    KryoObjectSerializer serializer = host.inject(new KryoObjectSerializer());
    serializer.initialise();
    // Registered before the copier is injected so the copier finds this serializer.
    host.register("_muleDefaultObjectSerializer", serializer);
    strategy.setMuleEventCopier(host.inject(new SerializableMuleEventCopier()));
    start();
    Processor mutableFlow = event -> {
      runs.incrementAndGet();
      return CoreEvent.builder(event).message(Message.of(new StringBuilder("built"))).build();
    };
    ((StringBuilder) strategy.process(event("a"), mutableFlow).getMessage().getPayload().getValue()).append(" and changed");
    assertEquals("built", strategy.process(event("a"), mutableFlow).getMessage().getPayload().getValue().toString());
    assertEquals(1, runs.get());
  }
}
