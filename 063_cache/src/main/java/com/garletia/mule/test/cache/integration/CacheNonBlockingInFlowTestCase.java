/*
 * Runs two cache flows, one synchronized and one not, that are set up inside non-blocking flows.
 * Each is run twice with the same "test" payload and requestId, and the second response must have
 * the same payload value as the first. CustomObjectStore is a memory store that keeps values as
 * serialized bytes and deserializes them when they are retrieved.
 */
package com.garletia.mule.test.cache.integration;

import com.garletia.mule.test.cache.AbstractCacheFunctionalTestCase;

import io.qameta.allure.Feature;

import java.io.Serializable;

import javax.inject.Inject;

import org.hamcrest.CoreMatchers;
import org.hamcrest.MatcherAssert;
import org.hamcrest.Matchers;
import org.junit.Test;
import org.mule.runtime.api.message.Message;
import org.mule.runtime.api.serialization.ObjectSerializer;
import org.mule.runtime.api.store.ObjectStoreException;
import org.mule.runtime.api.store.SimpleMemoryObjectStore;

/**
 * Tests that caching strategies work when added inside non-blocking flows.
 */
@Feature("Cache scope")
public class CacheNonBlockingInFlowTestCase extends AbstractCacheFunctionalTestCase {

  @Override
  protected String getConfigFile() {
    return "integration/cache-nonblocking-in-flow-config.xml";
  }

  @Test
  public void usingCacheSynchronizeOnNonBlockingFlowTest() throws Exception {
    doTestCacheNonBlockingFlow("cacheSynchronizeOnNonBlockingFlow");
  }

  @Test
  public void usingCacheNonSynchronizeOnNonBlockingFlowTest() throws Exception {
    doTestCacheNonBlockingFlow("cacheNonSynchronizeOnNonBlockingFlow");
  }

  private void doTestCacheNonBlockingFlow(String flowName) throws Exception {
    // Both runs use the same payload and requestId variable, so the second run meets whatever the
    // first one cached.
    Message response1 = flowRunner(flowName).withVariable("requestId", "1").withPayload("test").run().getMessage();
    MatcherAssert.assertThat(response1, Matchers.notNullValue());

    Message response2 = flowRunner(flowName).withVariable("requestId", "1").withPayload("test").run().getMessage();
    MatcherAssert.assertThat(response2, Matchers.notNullValue());

    // Only payload equality is checked, so a value rebuilt from the cache passes as long as it is
    // equal to the first one.
    MatcherAssert.assertThat(response2.getPayload().getValue(), CoreMatchers.equalTo(response1.getPayload().getValue()));
  }

  /**
   * Because values go through the injected serializer, what is stored must be Serializable, and
   * each retrieve returns a new deserialized object instead of the stored instance.
   */
  public static class CustomObjectStore extends SimpleMemoryObjectStore<Serializable> {

    @Inject
    private ObjectSerializer objectSerializer;

    @Override
    protected void doStore(String id, Serializable value) throws ObjectStoreException {
      // The parent store holds the serialized byte array rather than the original value.
      byte[] serialized = objectSerializer.getInternalProtocol().serialize(value);
      super.doStore(id, serialized);
    }

    @Override
    protected Serializable doRetrieve(String key) throws ObjectStoreException {
      Serializable retrieved = super.doRetrieve(key);

      // When the parent store yields null for a key, that null is returned as it is and nothing is
      // deserialized.
      if (retrieved != null) {
        retrieved = objectSerializer.getInternalProtocol().deserialize((byte[]) retrieved);
      }
      return retrieved;
    }
  }

}
