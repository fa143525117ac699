/*
 * Runs flows from a cache configuration file and checks how the cache options change results. The
 * options covered are filter expressions, shared and private object stores, key expressions, a key
 * generator and a response generator. Checks read payload values and the contents of the object
 * store registered as "objectStore". Most tests run a flow twice with payload "test" and compare
 * the two payloads. The streaming tests run a flow three times, each time with a fresh cursor
 * provider in the "stream" variable, and check that the content can still be read. Two nested
 * classes return a fixed key and a fixed response, which the key generator and response generator
 * tests look for.
 */
package com.garletia.mule.test.cache.config;

import static java.util.Arrays.asList;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.equalTo;
import static org.mule.runtime.api.message.Message.of;
import static org.mule.runtime.core.api.event.CoreEvent.builder;

import com.garletia.mule.runtime.cache.api.key.MuleEventKeyGenerator;
import com.garletia.mule.runtime.cache.api.response.ResponseGenerator;
import com.garletia.mule.test.cache.AbstractCacheFunctionalTestCase;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.hamcrest.collection.IsCollectionWithSize;
import org.junit.Rule;
import org.junit.Test;
import org.mule.functional.api.flow.FlowRunner;
import org.mule.runtime.api.store.ObjectStore;
import org.mule.runtime.api.streaming.bytes.CursorStreamProvider;
import org.mule.runtime.api.streaming.object.CursorIteratorProvider;
import org.mule.runtime.core.api.event.CoreEvent;
import org.mule.tck.core.streaming.ByteArrayCursorStreamProvider;
import org.mule.tck.core.streaming.ListCursorIteratorProvider;
import org.mule.tck.junit4.rule.SystemProperty;
import org.mule.tck.util.func.CheckedRunnable;

public class CacheConfigTestCase extends AbstractCacheFunctionalTestCase {

  /**
   * Returned by TestMuleEventKeyGenerator for every event; testMessageProcessorKeyGeneratorConfig
   * looks for it in the object store.
   */
  private static final String GENERATED_KEY = "theKey";
  private static final String GENERATED_RESPONSE = "theResponse";
  private static final String OBJECT_STORE_ID = "objectStore";
  /**
   * Fed to the object-streaming flow and expected back, in this order, on every run.
   */
  private static final List<String> STREAM_OBJECTS = asList("Apple", "Banana", "Kiwi");

  /**
   * Sets this system property to "false" while each test in this class runs.
   */
  @Rule
  public SystemProperty disableSerializeMessageInCache = new SystemProperty("mule.serialize.message.in.cache", "false");

  protected String getConfigFile() {
    return "config/cache-config.xml";
  }

  @Override
  protected boolean isGracefulShutdown() {
    return true;
  }

  @Test
  public void testMessageProcessorDefaultConfig() throws Exception {
    String flowName = "CacheRouterDefault";
    CoreEvent firstResponse = runCachedFlow(flowName);
    CoreEvent secondResponse = runCachedFlow(flowName);

    assertThat(firstResponse.getMessage().getPayload().getValue(), equalTo(0));
    assertThat(secondResponse.getMessage().getPayload().getValue(), equalTo(0));
  }

  @Test
  public void testMessageProcessorFilterExpressionConfig() throws Exception {
    String flowName = "CacheRouterWithFilterExpression";
    CoreEvent firstResponse = runCachedFlow(flowName);
    CoreEvent secondResponse = runCachedFlow(flowName);

    assertThat(firstResponse.getMessage().getPayload().getValue(), equalTo(0));

    // Because of the filter, the second response must be different to the
    // first one
    assertThat(secondResponse.getMessage().getPayload().getValue(), equalTo(1));
  }

  @Test
  public void testMessageProcessorCachingStrategyConfig() throws Exception {
    String flowName = "CacheRouterWithGlobalObjectStore";
    String secondFlowName = "CacheRouterWithGlobalObjectStore2";

    CoreEvent firstResponse = runCachedFlow(flowName);
    CoreEvent secondResponse = runCachedFlow(flowName);
    // The third run goes through a different flow, and all three results are expected to be 0.
    CoreEvent thirdResponse = runCachedFlow(secondFlowName);

    assertThat(firstResponse.getMessage().getPayload().getValue(), equalTo(0));
    assertThat(secondResponse.getMessage().getPayload().getValue(), equalTo(0));
    assertThat(thirdResponse.getMessage().getPayload().getValue(), equalTo(0));

    // If they share the same object store, then only one event was
    // cached ... as both events have the same payload
    ObjectStore<Serializable> objectStore = registry.lookupByName(OBJECT_STORE_ID).get();
    // Exactly one key is allowed: the runs of both flows must have left a single entry in the
    // store.
    assertThat(objectStore.allKeys(), IsCollectionWithSize.hasSize(1));
  }

  @Test
  public void testMessageProcessorPrivateCachingStrategyConfig() throws Exception {
    String flowName = "CacheRouterWithPrivateObjectStore";

    CoreEvent firstResponse = runCachedFlow(flowName);
    CoreEvent secondResponse = runCachedFlow(flowName);

    assertThat(firstResponse.getMessage().getPayload().getValue(), equalTo(0));
    assertThat(secondResponse.getMessage().getPayload().getValue(), equalTo(0));
  }

  @Test
  public void testMessageProcessorKeyExpressionConfig() throws Exception {
    String flowName = "CacheRouterWithKeyGenerationExpression";

    CoreEvent firstResponse = runCachedFlow(flowName);
    CoreEvent secondResponse = runCachedFlow(flowName);

    assertThat(firstResponse.getMessage().getPayload().getValue(), equalTo(0));
    assertThat(secondResponse.getMessage().getPayload().getValue(), equalTo(0));

    // If the defined key is used, the event is cached under the
    // key computed by the expression.
    ObjectStore objectStore = registry.lookupByName(OBJECT_STORE_ID).get();
    // The raw ObjectStore type lets contains take a String key without a cast.
    assertThat(objectStore.contains("test"), equalTo(true));

  }

  @Test
  public void testMessageProcessorKeyGeneratorConfig() throws Exception {
    String flowName = "CacheRouterWithKeyGenerator";

    CoreEvent firstResponse = runCachedFlow(flowName);
    CoreEvent secondResponse = runCachedFlow(flowName);

    assertThat(firstResponse.getMessage().getPayload().getValue(), equalTo(0));
    assertThat(secondResponse.getMessage().getPayload().getValue(), equalTo(0));

    // If the key is taken from the custom key generator then the event
    // is cached under the key that generator returns.
    ObjectStore objectStore = registry.lookupByName(OBJECT_STORE_ID).get();
    assertThat(objectStore.contains(GENERATED_KEY), equalTo(true));
  }

  @Test
  public void testMessageProcessorResponseGeneratorConfig() throws Exception {
    String flowName = "CacheRouterWithResponseGenerator";

    CoreEvent firstResponse = runCachedFlow(flowName);
    CoreEvent secondResponse = runCachedFlow(flowName);

    assertThat(firstResponse.getMessage().getPayload().getValue(), equalTo(0));

    // If the response is generated, it is not taken from cache
    assertThat(secondResponse.getMessage().getPayload().getValue(), equalTo(GENERATED_RESPONSE));
  }

  @Test
  public void messageWithRepeatableInputStream() throws Exception {
    doTestRepeatableInputStream("CacheRepeatableStream");
  }

  @Test
  public void persistentMessageWithRepeatableInputStream() throws Exception {
    doTestRepeatableInputStream("CachePersistentRepeatableStream");
  }

  /**
   * Used by both the in-memory and the persistent flow. Each of the three runs passes a new byte
   * cursor provider over "test". Each run expects the payload map to hold that stream, still
   * readable as "test", under "stream", and a counter of 0.
   */
  private void doTestRepeatableInputStream(String flowName) throws Exception {

    // doing this just to be sure the streams are repeatable
    doMultiple(3, () -> {
      String streamKey = "stream";
      String counter = "counter";

      CoreEvent response = runStreamingCachedFlow(flowName);

      // Unchecked cast: the flow must return a Map payload, and any other payload type fails here
      // with ClassCastException.
      Map<String, Object> payload = (Map<String, Object>) response.getMessage().getPayload().getValue();
      CursorStreamProvider stream = (CursorStreamProvider) payload.get(streamKey);
      assertThat(toString(stream), equalTo("test"));
      assertThat(payload.get(counter), equalTo(0));
    });
  }

  /**
   * Opens a new cursor on each call, so the same provider can be read more than once.
   * Try-with-resources closes the cursor, and an IOException is rethrown as an unchecked
   * RuntimeException.
   */
  public static String toString(CursorStreamProvider cursorStreamProvider) {
    try {
      try (InputStream input = cursorStreamProvider.openCursor()) {
        return IOUtils.toString(input);
      }
    } catch (IOException iox) {
      throw new RuntimeException(iox);
    }
  }

  /**
   * Runs the task count times, in order, on the calling thread; a count of 0 runs nothing.
   */
  private void doMultiple(int count, CheckedRunnable task) {
    for (int i = 0; i < count; i++) {
      task.run();
    }
  }

  @Test
  public void messageWithRepeatableIterator() throws Exception {
    doTestRepeatableIteratorStream("CacheRepeatableStream");
  }

  @Test
  public void persistentMessageWithRepeatableIterator() throws Exception {
    doTestRepeatableIteratorStream("CachePersistentRepeatableStream");
  }

  /**
   * Iterator counterpart of doTestRepeatableInputStream. Each run passes a
   * ListCursorIteratorProvider over STREAM_OBJECTS and drains a fresh cursor into a list, which
   * must equal ["Apple", "Banana", "Kiwi"].
   */
  private void doTestRepeatableIteratorStream(String flowName) {
    String streamKey = "stream";
    String counter = "counter";

    doMultiple(3, () -> {
      CoreEvent response = runObjectStreamingCacheFow(flowName);

      Map<String, Object> payload = (Map<String, Object>) response.getMessage().getPayload().getValue();
      CursorIteratorProvider provider = (CursorIteratorProvider) payload.get(streamKey);
      Iterator<String> stream = provider.openCursor();

      List<String> list = new LinkedList<>();
      stream.forEachRemaining(list::add);

      assertThat(list, equalTo(STREAM_OBJECTS));
      // The counter must be 0 on every one of the three runs, not only the first.
      assertThat(payload.get(counter), equalTo(0));
    });

  }

  private CoreEvent runStreamingCachedFlow(String flowName) throws Exception {
    // "test".getBytes() uses the platform default charset, and so does
    // IOUtils.toString(InputStream) in toString, so the text reads back unchanged.
    return flowRunner(flowName).withVariable("stream", new ByteArrayCursorStreamProvider("test".getBytes())).run();
  }

  private CoreEvent runObjectStreamingCacheFow(String flowName) throws Exception {
    return flowRunner(flowName).withVariable("stream", new ListCursorIteratorProvider(STREAM_OBJECTS)).run();
  }

  /**
   * Builds a FlowRunner on the registry directly rather than through flowRunner; every call sends
   * payload "test".
   */
  private CoreEvent runCachedFlow(String flowName) throws Exception {
    return new FlowRunner(registry, flowName).withPayload("test").run();
  }

  /**
   * A MuleEventKeyGenerator for testing
   *
   */
  public static class TestMuleEventKeyGenerator implements MuleEventKeyGenerator {

    /**
     * Returns the same key for every event, so every event processed with this generator is stored
     * under "theKey".
     */
    @Override
    public String generateKey(CoreEvent event) {
      return GENERATED_KEY;
    }

  }

  /**
   * A ResponseGenerator for testing
   *
   */
  public static class TestResponseGenerator implements ResponseGenerator {

    /**
     * Ignores cachedResponse and builds a new event from the request with payload "theResponse",
     * which testMessageProcessorResponseGeneratorConfig expects on the second run.
     */
    @Override
    public CoreEvent create(CoreEvent request, CoreEvent cachedResponse) {
      return builder(request).message(of(GENERATED_RESPONSE)).build();
    }

  }

}
