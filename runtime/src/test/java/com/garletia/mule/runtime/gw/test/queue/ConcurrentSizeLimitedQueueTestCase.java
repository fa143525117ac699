/*
 * Stress-tests one concurrent circular queue of capacity 100: two producers each add 1000 elements
 * while two consumers each call retrieve 1000 times, all on a four-thread pool. There are no
 * assertions on the contents. The test passes when no task throws, including when a consumer runs
 * ahead and retrieves from an empty queue.
 */
package com.garletia.mule.runtime.gw.test.queue;

import com.garletia.mule.runtime.gw.queue.SizeLimitedQueue;
import com.garletia.mule.runtime.gw.queue.SizeLimitedQueueFactory;

import java.util.ArrayDeque;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.Test;

/**
 * Tests a concurrent setup of the {@link SizeLimitedQueue}.
 */
public class ConcurrentSizeLimitedQueueTestCase {

    private static final String QUEUE_ELEMENT = "JJ was here ;P";
    private static final int CAPACITY = 100;
    private static final int ITERATIONS = 1000;
    /**
     * The factory wraps an ArrayDeque presized to the capacity; 2000 adds against a limit of 100
     * make the size limit act under contention.
     */
    private final SizeLimitedQueue<String> queue = new SizeLimitedQueueFactory().createConcurrentCircularQueue(new ArrayDeque<>(CAPACITY), CAPACITY);

    @Test
    public void concurrentAccess() throws ExecutionException, InterruptedException {
        ExecutorService executor = Executors.newFixedThreadPool(4);

        Future<?> producer1 = executor.submit(producer());
        Future<?> producer2 = executor.submit(producer());
        Future<?> consumer1 = executor.submit(consumer());
        Future<?> consumer2 = executor.submit(consumer());

        // get blocks until the task ends and rethrows any exception from it wrapped in
        // ExecutionException, which fails the test.
        producer1.get();
        producer2.get();
        consumer1.get();
        consumer2.get();
    }

    private Runnable producer() {
        return () -> {
            for (int i = 0; i < ITERATIONS; i++) {
                this.queue.add(QUEUE_ELEMENT);
            }
        };
    }

    private Runnable consumer() {
        return () -> {
            for (int i = 0; i < ITERATIONS; i++) {
                this.queue.retrieve();
            }
        };
    }
}
