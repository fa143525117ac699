package com.garletia.mule.legacy;

import static org.junit.Assert.assertEquals;

import com.garletia.mule.cache.ObjectStoreCachingStrategy;
import com.garletia.mule.cache.http.HttpCachingStrategy;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.mule.DefaultMuleContext;
import org.mule.DefaultMuleEvent;
import org.mule.DefaultMuleMessage;
import org.mule.RequestContext;
import org.mule.api.MuleEvent;
import org.mule.api.processor.MessageProcessor;
import org.mule.util.store.InMemoryObjectStore;

/**
 * The caching strategies as the host's cache scope runs them: the wrapped processor runs only
 * when no usable cached response exists.
 */
public class CachingTestCase
{
    private final DefaultMuleContext context = TestHost.context("cached-app");
    /**
     * Counts runs of the wrapped processor. A cache hit leaves the count unchanged.
     */
    private final AtomicInteger calls = new AtomicInteger();

    private ObjectStoreCachingStrategy objectStoreStrategy() throws Exception
    {
        ObjectStoreCachingStrategy strategy = new ObjectStoreCachingStrategy();
        // Each test gets a fresh in-memory store, so no entries carry over between tests.
        strategy.setStore(new InMemoryObjectStore<MuleEvent>());
        strategy.setLockFactory(context.getLockFactory());
        strategy.initialise();
        return strategy;
    }

    private final MessageProcessor upperCase = event -> {
        calls.incrementAndGet();
        return new DefaultMuleEvent(new DefaultMuleMessage(String.valueOf(event.getMessage().getPayload()).toUpperCase(), context), event);
    };

    @Test
    public void objectStoreStrategyAnswersRepeatedRequestsFromTheCacheUntilInvalidated() throws Exception
    {
        ObjectStoreCachingStrategy strategy = objectStoreStrategy();
        assertEquals("HELLO", strategy.process(TestHost.event(context, "hello"), upperCase).getMessage().getPayload());
        // The same payload again is answered from the store, so the counter stays at one.
        assertEquals("HELLO", strategy.process(TestHost.event(context, "hello"), upperCase).getMessage().getPayload());
        assertEquals(1, calls.get());
        assertEquals("BYE", strategy.process(TestHost.event(context, "bye"), upperCase).getMessage().getPayload());
        assertEquals(2, calls.get());

        // After invalidate, the next "hello" runs the processor again.
        strategy.invalidate();
        strategy.process(TestHost.event(context, "hello"), upperCase);
        assertEquals(3, calls.get());
    }

    @Test
    public void streamedRequestsAreNotCached() throws Exception
    {
        ObjectStoreCachingStrategy strategy = objectStoreStrategy();
        // Stream payloads are not cached. Two identical streams make two calls.
        strategy.process(TestHost.event(context, new ByteArrayInputStream("a".getBytes())), upperCase);
        strategy.process(TestHost.event(context, new ByteArrayInputStream("a".getBytes())), upperCase);
        assertEquals(2, calls.get());
    }

    @Test
    public void httpStrategyServesAFreshCachedResponse() throws Exception
    {
        HttpCachingStrategy strategy = new HttpCachingStrategy();
        MessageProcessor backend = event -> {
            calls.incrementAndGet();
            Map<String, Object> headers = new HashMap<>();
            headers.put("Content-Type", "text/plain");
            headers.put("http.status", "200");
            // max-age=60 keeps the response fresh for 60 seconds, far longer than the test runs,
            // so the second request must be a hit.
            headers.put("Cache-Control", "max-age=60");
            // The body is given as bytes, but the strategy returns the payload as an InputStream,
            // which the loop casts and closes.
            return new DefaultMuleEvent(new DefaultMuleMessage("item list".getBytes(StandardCharsets.UTF_8), headers, context), event);
        };

        for (int i = 0; i < 2; i++)
        {
            // Each pass builds a new event with the same path and method, and both must map to the
            // same cached entry.
            MuleEvent response = strategy.process(httpRequest(), backend);
            try (InputStream body = (InputStream) response.getMessage().getPayload())
            {
                assertEquals("item list", new String(body.readAllBytes(), StandardCharsets.UTF_8));
            }
        }
        assertEquals(1, calls.get());
    }

    private MuleEvent httpRequest()
    {
        Map<String, Object> inbound = new HashMap<>();
        inbound.put("http.request", "items");
        inbound.put("http.method", "GET");
        MuleEvent request = new DefaultMuleEvent(new DefaultMuleMessage("", inbound, context), context, null, null,
                                                 URI.create("http://127.0.0.1:8081/api"), null, null, false);
        // The host's flow engine makes the event current on the processing thread.
        RequestContext.setEvent(request);
        return request;
    }
}
