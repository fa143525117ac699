/*
 * Supplies the shared parts that SharedSentinelBuilder needs, all backed by Hazelcast: a
 * SharedQuotaStore over HazelcastMemory, a SharedClock and a single-thread scheduled executor. The
 * constructor creates all of them once, so every Sentinel built by one builder instance uses the
 * same store, clock and executor. Which shared clock is used depends on whether the manager runs
 * in client mode.
 */
package com.garletia.mule.throttling.v2.builder;

import com.garletia.mule.cluster.hazelcast.HazelcastManager;
import com.garletia.mule.throttling.v2.Sentinel;
import com.garletia.mule.throttling.v2.executor.HazelcastExecutorService;
import com.garletia.mule.throttling.v2.identity.Identity;
import com.garletia.mule.throttling.v2.memory.hazelcast.HazelcastMemory;
import com.garletia.mule.throttling.v2.memory.hazelcast.HazelcastNodeClock;
import com.garletia.mule.throttling.v2.memory.hazelcast.HazelcastRemoteServerClock;
import com.garletia.mule.throttling.v2.quota.store.SharedQuotaStore;
import com.garletia.mule.throttling.v2.time.clock.Clock;
import com.garletia.mule.throttling.v2.time.clock.SharedClock;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import org.mule.util.concurrent.NamedThreadFactory;

public class HazelcastSentinelBuilder extends SharedSentinelBuilder<HazelcastSentinelBuilder> {
    private final SharedQuotaStore sharedMemory;
    private final SharedClock sharedClock;
    private final ScheduledExecutorService executorService;
    private final HazelcastExecutorService hazelcastExecutorService;

    public HazelcastSentinelBuilder(Identity identity, HazelcastManager manager) {
        super(identity);

        hazelcastExecutorService = new HazelcastExecutorService(manager);
        HazelcastMemory hazelcastMemory = new HazelcastMemory(manager);
        // Each builder instance creates its own pool, separate from the persistence scheduler.
        executorService = Executors.newScheduledThreadPool(1, new NamedThreadFactory("agw-hazelcast-rate-limit-gate"));

        // The super constructor has already set clock to a SystemClock. The shared clock keeps
        // that reference, so a later clock(...) call on the builder does not change it.
        sharedClock = createSharedClock(manager, clock);
        // The store depends on the shared clock, so it has to be created after it.
        sharedMemory = new SharedQuotaStore(hazelcastMemory, sharedClock);
    }

    private SharedClock createSharedClock(HazelcastManager manager, Clock clock) {
        // In client mode, time comes from the remote server through the Hazelcast executor
        // service; otherwise the local Hazelcast node clock is used.
        if (manager.isClientModeEnabled()) {
            return new HazelcastRemoteServerClock(manager.getHazelcastInstance(), clock, hazelcastExecutorService);
        } else {
            return new HazelcastNodeClock(manager.getHazelcastInstance(), clock);
        }

    }

    @Override
    protected SharedQuotaStore quotaSharedMemory() {
        return sharedMemory;
    }

    @Override
    protected SharedClock sharedClock() {
        return sharedClock;
    }

    @Override
    protected ScheduledExecutorService executorService() {
        return executorService;
    }

    @Override
    protected String algorithmLogDescription(Sentinel algorithm) {
        return "Hazelcast Throttling/RateLimit algorithm created: " + algorithm;
    }
}
