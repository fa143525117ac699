/*
 * Checks that a streamed payload coming out of a cached flow can be read in full more than once.
 * Each test runs the named flow twice through the same routine. The first run is labelled as
 * populating the cache and the second as reading from it. After each run the test takes two
 * messages off the "insideSG" test queue and requires both to decode to the same 100,000-character
 * string.
 */
package com.garletia.mule.test.cache.integration;

import com.garletia.mule.test.cache.AbstractCacheFunctionalTestCase;

import io.qameta.allure.Allure;
import io.qameta.allure.Description;
import io.qameta.allure.Feature;
import io.qameta.allure.Features;

import jakarta.inject.Inject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.hamcrest.MatcherAssert;
import org.hamcrest.core.Is;
import org.junit.Rule;
import org.junit.Test;
import org.mule.runtime.api.streaming.bytes.CursorStream;
import org.mule.tck.junit4.rule.DynamicPort;
import org.mule.tests.api.TestQueueManager;

@Features({
    @Feature("Cache scope"),
    @Feature("Streaming")
})
public class CacheHitStreamRepeatedRead extends AbstractCacheFunctionalTestCase {

  @Rule
  public DynamicPort port = new DynamicPort("http.port");

  @Override
  protected String getConfigResources() {
    return "integration/cache-hit-stream-repeated-read.xml";
  }

  @Inject
  private TestQueueManager queueManager;

  @Test
  @Description("Stream output of memory cache is repeatable")
  public void repeatableStreamAfterMemoryCache() throws Exception {
    repeatableStreamAfterCache("testFlowMemory");
  }

  @Test
  @Description("Stream output of persistent cache is repeatable")
  public void repeatableStreamAfterPersistentCache() throws Exception {
    repeatableStreamAfterCache("testFlowPersistent");
  }

  private void repeatableStreamAfterCache(String flowName) throws Exception {
    // Ten characters repeated 10000 times gives 100,000 characters, so the payload is large enough
    // to be streamed rather than held as a small value.
    String expected = StringUtils.repeat("0123456789", 10000);
    Allure.step("populate cache", () -> runAndVerify(flowName, expected));
    // This repeats the first step's call and checks, so the second run must give the same bytes
    // when its output is served from the cache.
    Allure.step("read from cache", () -> runAndVerify(flowName, expected));
  }

  private void runAndVerify(String flowName, String expectedValue) throws Exception {
    // keepStreamsOpen keeps the run's streams open after run returns, so the cursor streams on the
    // queued messages can still be read below.
    flowRunner(flowName)
        .keepStreamsOpen()
        .run();
    // The run is expected to put two messages on the queue, and each must hold the whole value,
    // which shows the stream can be read again.
    MatcherAssert.assertThat(readFromQueue(), Is.is(expectedValue));
    MatcherAssert.assertThat(readFromQueue(), Is.is(expectedValue));
  }

  private String readFromQueue() throws IOException {
    // This waits up to 60 seconds for a message, casts its payload to CursorStream, reads every
    // byte and decodes them as UTF-8.
    return new String(((CursorStream) queueManager.read("insideSG", 60L, TimeUnit.SECONDS).getMessage().getPayload().getValue()).readAllBytes(), StandardCharsets.UTF_8);
  }
}
