/*
 * Base for SharedClock implementations that correct a local Clock from a Hazelcast source.
 * Subclasses supply clock() and use the protected instance, clock and logging helpers.
 */
package com.garletia.mule.throttling.v2.memory.hazelcast;

import com.hazelcast.core.HazelcastInstance;
import com.garletia.mule.throttling.v2.identity.Identity;
import com.garletia.mule.throttling.v2.time.clock.Clock;
import com.garletia.mule.throttling.v2.time.clock.SharedClock;

import java.io.Serializable;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public abstract class HazelcastClock implements SharedClock, Serializable {

    private static final Logger LOGGER = LogManager.getLogger(HazelcastNodeClock.class);

    protected final Clock clock;
    protected final HazelcastInstance instance;
    /**
     * Set only through identified, so it is null before that call.
     */
    protected Identity identity;

    protected HazelcastClock(Clock clock, HazelcastInstance instance) {
        this.clock = clock;
        this.instance = instance;
    }

    @Override
    public void identified(Identity algorithm) {
        this.identity = algorithm;
    }

    /**
     * Writes "message: object" at debug level; logError writes the same shape at error level.
     */
    protected void log(String message, Object object) {
        LOGGER.debug("{}: {}", message, object);
    }

    protected void logError(String message, Object object) {
        LOGGER.error("{}: {}", message, object);
    }
}
