/*
 * A batch step processor that fails deterministically and counts outcomes: the shared index
 * decides each call's fate, and atomic counters keep the totals correct if calls run concurrently.
 */
package com.garletia.mule.test.batch.functional.dataloading;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.mule.runtime.api.exception.MuleException;
import org.mule.runtime.core.api.event.CoreEvent;
import org.mule.runtime.core.api.processor.Processor;

public class LoadDataCounter implements Processor {

    private AtomicInteger successfulCount = new AtomicInteger(0);
    private AtomicInteger failedCount = new AtomicInteger(0);
    private AtomicLong index = new AtomicLong(0L);

    @Override
    public CoreEvent process(CoreEvent event) throws MuleException {
        // every tenth processed event fails
        if (index.getAndIncrement() % 10 == 0) {
            failedCount.incrementAndGet();
            throw new RuntimeException(BatchDataloaderTestCase.ERROR_MESSAGE);
        } else {
            successfulCount.incrementAndGet();
            return event;
        }
    }

    public int getSuccessfulCount() {
        return successfulCount.get();
    }

    public int getFailedCount() {
        return failedCount.get();
    }
}
