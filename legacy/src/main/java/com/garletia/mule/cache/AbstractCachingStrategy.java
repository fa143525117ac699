/*
 * Wraps a message processor with a response cache. Each request whose message passes the
 * consumable filter is turned into a key, and the key's lock is taken when synchronized access is
 * on. A hit returns a fresh copy of the cached event merged into the request by the response
 * generator, while a miss runs the processor and stores a copy of its result. Non-blocking
 * requests, which carry a reply-to handler, are stored later by a wrapping handler when access is
 * unsynchronized, or run with no handler and get the original back when synchronized. Subclasses
 * supply only store and retrieve.
 */
package com.garletia.mule.cache;

import com.garletia.mule.cache.eventcopier.DefaultMuleEventCopier;
import com.garletia.mule.cache.eventcopier.MuleEventCopier;
import com.garletia.mule.cache.responsegenerator.DefaultResponseGenerator;
import com.garletia.mule.cache.responsegenerator.ResponseGenerator;

import java.io.Serializable;
import java.util.concurrent.locks.Lock;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.mule.DefaultMuleEvent;
import org.mule.NonBlockingVoidMuleEvent;
import org.mule.OptimizedRequestContext;
import org.mule.api.MessagingException;
import org.mule.api.MuleEvent;
import org.mule.api.MuleEventKeyGenerator;
import org.mule.api.MuleException;
import org.mule.api.MuleMessage;
import org.mule.api.cache.CachingStrategy;
import org.mule.api.processor.MessageProcessor;
import org.mule.api.routing.filter.Filter;
import org.mule.api.transport.ReplyToHandler;
import org.mule.keygenerator.SHA256MuleEventKeyGenerator;
import org.mule.routing.filters.ConsumableMuleMessageFilter;
import org.mule.util.lock.LockFactory;

public abstract class AbstractCachingStrategy implements CachingStrategy
{

    /**
     * Built from getClass(), so subclasses log under their own class name.
     */
    protected Log logger = LogFactory.getLog(getClass());

    /**
     * When synchronized access is on, whatever key this generator returns must be a String,
     * because getLock casts it to name the lock.
     */
    private MuleEventKeyGenerator keyGenerator = new SHA256MuleEventKeyGenerator();

    private ResponseGenerator responseGenerator = new DefaultResponseGenerator();

    /**
     * A request this filter rejects bypasses the cache completely, and a response it rejects is
     * returned but not stored.
     */
    private Filter consumableFilter = new ConsumableMuleMessageFilter();

    private String name;

    /**
     * Copies are taken both when storing and when serving a hit, so the cached event stays apart
     * from the events handed back to callers.
     */
    private MuleEventCopier muleEventCopier = new DefaultMuleEventCopier();
    
    /**
     * Defaults to true, so by default every cached call needs lockFactory set and a String key.
     */
    private boolean synchronizedAccess = true;
    
    /**
     * Has no default and must be set before process runs while synchronized access is on, since
     * getLock calls it directly.
     */
    private LockFactory lockFactory;

    /**
     * Processes the request and caches the response. If response was
     * already cached then just returns it.
     */
    public MuleEvent process(MuleEvent request, MessageProcessor messageProcessor) throws MuleException
    {
        // Messages the filter rejects as consumable skip key generation and caching and go
        // straight to the processor.
        if (consumableFilter.accept(request.getMessage()))
        {
            Serializable key = null;
            // Any failure from the key generator, checked or unchecked, falls back to uncached
            // processing instead of failing the request.
            try
            {
                key = keyGenerator.generateKey(request);
            }
            catch (Exception e)
            {
                logger.warn("Message will be processed without cache: key generation error", e);
                return messageProcessor.process(request);
            }
            return processMessageWithCache(key, request, messageProcessor);
        }
        else
        {
            logger.warn("Message will be processed without cache: payload is consumable");
            return messageProcessor.process(request);
        }

    }

    private MuleEvent processMessageWithCache(Serializable key, MuleEvent request, MessageProcessor messageProcessor) throws MuleException
    {
        MuleEvent response;
        // The lock is taken before the try, so the finally only releases a lock that was actually
        // acquired. With synchronized access a second request for the same key waits here until
        // the first has looked up, processed and stored, and then normally finds the cached
        // response.
        Lock lock = getLock(key);
        try
        {
            MuleEvent cachedResponse = lookupEventInCache(key);
            if (cachedResponse != null)
            {
                // The cached event is copied before the response generator merges it with the
                // request, so the stored entry stays unchanged for later hits.
                MuleEvent responseCopy = muleEventCopier.createEventCopy(cachedResponse);
                response = responseGenerator.create(request, responseCopy);
            }
            else
            {
                // A non-blocking request may deliver its result later through the reply-to handler
                // instead of as the return value.
                if (isNonBlocking(request))
                {
	                if (!isSynchronizedAccess())
	                {
	                    // No lock is held in this branch, so nothing waits while the reply is
	                    // pending; the wrapping handler stores the reply under this key when it
	                    // arrives.
	                    request = new DefaultMuleEvent(request, createReplyToHandler(request, key));
	                    updateRequestContext(request);
	                    response = messageProcessor.process(request);
	                }
	                else
	                {
	                    // With a lock held, the response must be stored before the finally
	                    // unlocks. The request therefore goes on with no reply-to handler, and the
	                    // original handler is attached to the result afterwards.
	                    ReplyToHandler originalReplyToHandler = request.getReplyToHandler();
	                    request = new DefaultMuleEvent(request, null);
	                    updateRequestContext(request);
	                    response = new DefaultMuleEvent(messageProcessor.process(request), originalReplyToHandler);
	                    updateRequestContext(response);
	                }
	                
	                // The non-blocking void marker means the real reply arrives later through the
	                // handler, so there is nothing to store yet.
	                if (!NonBlockingVoidMuleEvent.getInstance().equals(response))
	                {
	                    storeResponse(response, key);
	                }
                }
                else
                {
	                // Blocking path: the result is stored under the key before the lock is
	                // released.
	                response = messageProcessor.process(request);
	                storeResponse(response, key);
                }
            }
            return response;
        }
        finally
        {
            if (lock != null)
            {
                lock.unlock();
            }
        }
    }

    private void updateRequestContext(MuleEvent request)
    {
        // Makes the rebuilt event the thread's current event, so code that reads the request
        // context sees it and not the event it replaced.
        OptimizedRequestContext.unsafeSetEvent(request);
    }

    private void storeResponse(MuleEvent response, Serializable key) throws MuleException
    {
        // A response whose message the filter rejects as consumable reaches the caller but is not
        // cached.
        if (response == null || consumableFilter.accept(response.getMessage()))
        {
            MuleEvent responseCopy = muleEventCopier.createEventCopy(response);
            store(key, responseCopy);
        }
    }

    private boolean isNonBlocking(MuleEvent event)
    {
        if (event.isAllowNonBlocking() && event.getReplyToHandler() != null)
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    private ReplyToHandler createReplyToHandler(final MuleEvent event, final Serializable key)
    {
        // Captured for delegation; this wrapper is only built on the non-blocking path, where the
        // request's handler is non-null.
        final ReplyToHandler originalReplyToHandler = event.getReplyToHandler();
        return new ReplyToHandler() {

            @Override
            public void processReplyTo(MuleEvent replyEvent, MuleMessage returnMessage, Object replyTo) throws MuleException
            {
                // The reply is rebuilt with the original handler, so both the cached copy and the
                // forwarded event carry that handler and not this wrapper.
                replyEvent = new DefaultMuleEvent(replyEvent, originalReplyToHandler);
                updateRequestContext(replyEvent);
                // Stored without any key lock, because the unsynchronized path never takes one.
                storeResponse(replyEvent, key);
                if (!NonBlockingVoidMuleEvent.getInstance().equals(replyEvent))
                {
                    originalReplyToHandler.processReplyTo(replyEvent, null, null);
                }
            }

            @Override
            public void processExceptionReplyTo(MessagingException exception, Object replyTo)
            {
                // Failures are passed on unchanged, and nothing is cached for them.
                originalReplyToHandler.processExceptionReplyTo(exception, replyTo);
            }
        };
    }

    private MuleEvent lookupEventInCache(Serializable key) 
    {
        // A null result counts as a miss; ObjectStoreCachingStrategy returns null both for an
        // absent key and for a store error it has logged.
        MuleEvent event = retrieve(key);
        if (logger.isDebugEnabled())
        {
            if (event != null)
            {
                logger.debug("Cache hit for key: " + key + " Event: " + event);
            }
            else
            {
                logger.debug("Cache miss for key: " + key);
            }
        }
        return event;
    }
    
    protected Lock getLock(Serializable key)
    {
        Lock lock = null;
        // With synchronized access off this returns null, and callers skip unlocking.
        if (isSynchronizedAccess())
        {
            // Lock names are Strings, so any other key type is refused. For example, a byte-array
            // key throws IllegalArgumentException out of process before the processor runs.
            if (key != null && !(key instanceof String))
            {
                throw new IllegalArgumentException(String.format("Cannot synchronize cache key. Key  must be '%s' but was '%s'", String.class.getName(), key.getClass().getName()));
            }
            // The lock is acquired before returning; every caller releases it in a finally block.
            lock = getLockFactory().createLock((String) key);
            lock.lock();
        }
        return lock;
    }

    /**
     * Declares no checked exceptions, so implementations handle store errors themselves, as
     * ObjectStoreCachingStrategy does by logging them.
     */
    protected abstract void store(Serializable key, MuleEvent value);

    /**
     * Must return null on a miss, because process treats any non-null result as a cache hit.
     */
    protected abstract MuleEvent retrieve(Serializable key);

    public MuleEventKeyGenerator getKeyGenerator()
    {
        return keyGenerator;
    }

    public void setKeyGenerator(MuleEventKeyGenerator keyGenerator)
    {
        this.keyGenerator = keyGenerator;
    }

    public ResponseGenerator getResponseGenerator()
    {
        return responseGenerator;
    }

    public void setResponseGenerator(ResponseGenerator responseGenerator)
    {
        this.responseGenerator = responseGenerator;
    }

    public Filter getConsumableFilter()
    {
        return consumableFilter;
    }

    public void setConsumableFilter(Filter consumableFilter)
    {
        this.consumableFilter = consumableFilter;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public MuleEventCopier getMuleEventCopier()
    {
        return muleEventCopier;
    }

    public void setMuleEventCopier(MuleEventCopier muleEventCopier)
    {
        this.muleEventCopier = muleEventCopier;
    }

    public void setSynchronizedAccess(boolean synchronizedAccess)
    {
        this.synchronizedAccess = synchronizedAccess;
    }

    public boolean isSynchronizedAccess()
    {
        return synchronizedAccess;
    }

    public LockFactory getLockFactory()
    {
        return lockFactory;
    }

    public void setLockFactory(LockFactory lockFactory)
    {
        this.lockFactory = lockFactory;
    }

}
