/*
 * SharedClock that has an executor service run CurrentTimeInMillisCallable and corrects the
 * wrapped clock with the returned millisecond value on each clock() call. If that fails, the
 * wrapped clock is returned uncorrected and the error is logged.
 */
package com.garletia.mule.throttling.v2.memory.hazelcast;

import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.core.IExecutorService;
import com.garletia.mule.throttling.memory.hazelcast.callbacks.CurrentTimeInMillisCallable;
import com.garletia.mule.throttling.v2.time.clock.Clock;
import com.garletia.mule.throttling.v2.time.clock.ManualClock;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;

public class HazelcastRemoteServerClock extends HazelcastClock {

    private IExecutorService executorService;

    public HazelcastRemoteServerClock(HazelcastInstance instance, Clock clock, IExecutorService executorService) {
        super(clock, instance);
        this.executorService = executorService;
    }

    @Override
    public Clock clock() {
        // Submission sits outside the try, so a submit failure reaches the caller. By contrast,
        // get() blocks without a timeout, and any interruption or execution failure there is only
        // logged.
        Future<Long> remoteCallFuture = executorService.submit(getCurrentTimeInMillisCallable());
        try {
            log("Clock before synchronization", clock);
            this.clock.correctWith(new ManualClock(remoteCallFuture.get()));
            log("Clock has been synchronized", clock);
        } catch (Exception e) {
            logError("Could not synchronize clock", e);
        }
        return clock;
    }

    private Callable getCurrentTimeInMillisCallable() {
        return new CurrentTimeInMillisCallable();
    }

}
