/*
 * SharedClock that aligns the wrapped clock with Hazelcast cluster time on every clock() call.
 */
package com.garletia.mule.throttling.v2.memory.hazelcast;

import com.hazelcast.core.HazelcastInstance;
import com.garletia.mule.throttling.v2.time.clock.Clock;
import com.garletia.mule.throttling.v2.time.clock.ManualClock;

public class HazelcastNodeClock extends HazelcastClock {

    public HazelcastNodeClock(HazelcastInstance instance, Clock clock) {
        super(clock, instance);
    }

    @Override
    public Clock clock() {
        log("Clock before synchronization", clock);
        // Corrects the same Clock instance that is returned, so earlier holders of it also see the
        // new time.
        clock.correctWith(new ManualClock(instance.getCluster().getClusterTime()));
        log("Clock has been synchronized", clock);
        return clock;
    }
}
