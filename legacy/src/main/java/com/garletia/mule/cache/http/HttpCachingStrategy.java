/*
 * Caches the results of a Mule message processor as HTTP responses in an in-memory httpcache4j
 * cache. The cache uses request and response headers to decide whether a stored response can be
 * reused. process turns the Mule event into an HTTPRequest, stores a callback that runs the
 * processor, and hands the request to the cache. On a miss, the inner resolver finds that callback
 * through the current thread's request context, runs it and converts the reply. Either result is
 * rebuilt into a Mule event.
 */
package com.garletia.mule.cache.http;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.codehaus.httpcache4j.HTTPMethod;
import org.codehaus.httpcache4j.HTTPRequest;
import org.codehaus.httpcache4j.HTTPResponse;
import org.codehaus.httpcache4j.Headers;
import org.codehaus.httpcache4j.MIMEType;
import org.codehaus.httpcache4j.Status;
import org.codehaus.httpcache4j.cache.CacheStorage;
import org.codehaus.httpcache4j.cache.HTTPCache;
import org.codehaus.httpcache4j.cache.MemoryCacheStorage;
import org.codehaus.httpcache4j.payload.ByteArrayPayload;
import org.codehaus.httpcache4j.payload.Payload;
import org.codehaus.httpcache4j.resolver.ResponseResolver;
import org.mule.DefaultMuleEvent;
import org.mule.DefaultMuleMessage;
import org.mule.RequestContext;
import org.mule.api.MuleEvent;
import org.mule.api.MuleException;
import org.mule.api.MuleMessage;
import org.mule.api.cache.CachingStrategy;
import org.mule.api.processor.MessageProcessor;
import org.mule.api.transport.PropertyScope;

public class HttpCachingStrategy implements CachingStrategy {

    /**
     * Name of the invocation property that process writes the callback to and the resolver reads
     * it from.
     */
    public static final String HTTP_CALLBACK_PROPERTY_KEY = "mule.httpcache.invoker";
    protected final Log logger = LogFactory.getLog(getClass());

    private CacheStorage cacheStorage = new MemoryCacheStorage();
    private ResponseResolver responseResolver = new MuleEventResponseResolver();
    /**
     * Each strategy instance has one storage and one cache, so stored entries and hit statistics
     * are shared by every call to process on that instance.
     */
    private HTTPCache cache = new HTTPCache(cacheStorage,responseResolver);

    private String name;

    @Override
    public MuleEvent process(MuleEvent request, MessageProcessor messageProcessor) throws MuleException {
        HTTPRequest httpRequest = createHttpRequest(request);
        // This must come before execute, because on a miss the resolver looks up this callback to
        // invoke the processor.
        setHttpCacheCallback(request,messageProcessor);
        HTTPResponse httpResponse = cache.execute(httpRequest);
        httpResponse.consume();
        if(logger.isDebugEnabled()) {
            logger.debug(String.format("CACHE STATISTICS hitRatio: %s hits: %s misses: %s ",cache.getStatistics().getHitRatio(),cache.getStatistics().getHits(),cache.getStatistics().getMisses()));
        }

        return createResponseEvent(request, httpResponse);
    }

    private void setHttpCacheCallback(final MuleEvent request, final MessageProcessor messageProcessor) {
        MuleMessage message = request.getMessage();
        message.setInvocationProperty(HTTP_CALLBACK_PROPERTY_KEY,new Callable<MuleEvent>() {
            @Override
            public MuleEvent call() throws Exception {
                return messageProcessor.process(request);
            }
        });
    }

    private HTTPRequest createHttpRequest(MuleEvent request) {
        MuleMessage message = request.getMessage();
        String extraRequestUri = (String) message.getProperty("http.request",PropertyScope.INBOUND);
        String baseRequestUri = request.getMessageSourceURI().toString();

        String requestUri = baseRequestUri + "/" + extraRequestUri;
        HTTPMethod httpMethod = getHttpMethod(message);
        HTTPRequest httpRequest = new HTTPRequest(requestUri, httpMethod);
        // Each inbound property is added as a request header in its string form, so header values
        // arriving as inbound properties reach the cache.
        for(String propertyName :message.getInboundPropertyNames()) {
            String value = message.getInboundProperty(propertyName).toString();
            if (logger.isDebugEnabled()) {
                logger.debug("Adding header: " + propertyName + " Value: " + value);
            }
            httpRequest = httpRequest.addHeader(propertyName,value);
        }
        return httpRequest;
    }

    private MuleEvent createResponseEvent(MuleEvent request, HTTPResponse httpResponse) {
        Map<String,Object> properties = new HashMap<String, Object>();
        Headers headers = httpResponse.getHeaders();
        // Only the first value of each response header becomes a message property.
        for(String headerName : headers.keySet()) {
            properties.put(headerName,headers.getFirstHeader(headerName).getValue());
        }
        // The response payload's input stream becomes the message payload, and the event is built
        // from the request event.
        DefaultMuleMessage resultMessage = new DefaultMuleMessage(httpResponse.getPayload().getInputStream(),properties,request.getMuleContext());
        return new DefaultMuleEvent(resultMessage,request);
    }

    private HTTPMethod getHttpMethod(MuleMessage message) {
        // An invocation-scoped http.method, when present, overrides the inbound one.
        String method = (String) message.getProperty("http.method",PropertyScope.INVOCATION);
        if(method==null) {
            method =(String)  message.getProperty("http.method",PropertyScope.INBOUND);
        }
        return HTTPMethod.valueOf(method);
    }


    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }


    private class MuleEventResponseResolver implements ResponseResolver {


        @Override
        public HTTPResponse resolve(HTTPRequest httpRequest) throws IOException {
            if(logger.isDebugEnabled()) {
                logger.debug("Processing request: " + httpRequest);
            }
            try {
                // The event bound to the current thread must carry the callback set by process, so
                // the cache has to resolve on the calling thread.
                MuleMessage message = RequestContext.getEvent().getMessage();
                final Callable<MuleEvent> muleInvoker = (Callable<MuleEvent>) message.getInvocationProperty(HTTP_CALLBACK_PROPERTY_KEY);
                final MuleEvent response = muleInvoker.call();
                MuleMessage responseMessage =  response.getMessage();
                ByteArrayPayload payload = new ByteArrayPayload(new ByteArrayInputStream(response.getMessage().getPayloadAsBytes()),
                                                                MIMEType.valueOf((String) responseMessage.getInboundProperty("Content-Type")));
                // http.status is read as a string and parsed; for example, "200" becomes 200 and
                // then the matching Status.
                Status status = Status.valueOf(Integer.valueOf((String) responseMessage.getProperty("http.status",PropertyScope.INBOUND)));
                Headers headers = new Headers();
                for(String propertyName :responseMessage.getInboundPropertyNames()) {
                    String value = responseMessage.getInboundProperty(propertyName).toString();
                    if (logger.isDebugEnabled()) {
                        logger.debug("Adding header: " + propertyName + " Value: " + value);
                    }
                    headers = headers.set(propertyName,value);
                }

                return new HTTPResponse((Payload) payload,status,headers);
            }
            catch(Exception e) {
                IOException iox = new IOException("Can't process HTTP request with Mule");
                iox.initCause(e);
                throw iox;
            }
        }

        @Override
        public void shutdown() {

        }
    }
}
