/*
 * Passes messages through unchanged while counting them, and throws on every tenth call to produce
 * failed records; the two getters read the counters back.
 */
package com.garletia.mule.test.batch.functional.dataloading;

import java.nio.charset.Charset;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.mule.runtime.core.api.event.CoreEvent;
import org.mule.runtime.core.api.transformer.AbstractMessageTransformer;
import org.mule.runtime.core.api.transformer.MessageTransformerException;

/**
 * Keeps counters of the processed messages and fails every tenth one
 * in order to simulate failed records.
 */
public class LoadDataTransformer extends AbstractMessageTransformer
{

    /**
     * Once no call is in progress, successfulCount plus failedCount equals index.
     */
    private AtomicInteger successfulCount = new AtomicInteger(0);

    private AtomicInteger failedCount = new AtomicInteger(0);

    private AtomicLong index = new AtomicLong(0);

    /**
     * synchronized makes the increment, the check and the counter update a single step per
     * instance, so across calls 1 to 20 exactly calls 10 and 20 throw.
     */
    public synchronized Object transformMessage(CoreEvent event, Charset enc) throws MessageTransformerException
    {
        if ((index.incrementAndGet() % 10) == 0)
        {
            // The failure is counted before throwing so the getters include rejected records.
            failedCount.incrementAndGet();
            throw new RuntimeException("Random failure");
        }
        else
        {
            successfulCount.incrementAndGet();
            return event.getMessage();
        }
    }

    public int getSuccessfulCount()
    {
        return successfulCount.get();
    }

    public int getFailedCount()
    {
        return failedCount.get();
    }
}
