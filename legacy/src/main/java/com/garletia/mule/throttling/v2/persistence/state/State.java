/*
 * Serializable base snapshot of a throttling algorithm, holding its identity, the start of its
 * current time frame, a clock offset and the maximum requests per period. Being Serializable lets
 * it be passed to PersistentMemory.put and read back by StateReader. Equality and hashing here use
 * only these four fields, so a subclass with extra fields has to override both to include them, as
 * DistributedState does.
 */
package com.garletia.mule.throttling.v2.persistence.state;

import com.garletia.mule.throttling.v2.identity.Identity;

import java.io.Serializable;

import org.joda.time.DateTime;

/**
 * {@link State} represents the state of a {@link Sentinel} that needs to be persisted.
 */
public abstract class State implements Serializable
{

    protected final Identity identity;
    protected final DateTime frameStartTime;
    protected final long clockOffset;
    protected final long maxRequestsPerPeriod;

    public State(Identity identity, long maxRequestsPerPeriod, DateTime frameStartTime, long clockOffset)
    {
        this.identity = identity;
        this.maxRequestsPerPeriod = maxRequestsPerPeriod;
        this.frameStartTime = frameStartTime;
        this.clockOffset = clockOffset;
    }

    public Identity identity()
    {
        return identity;
    }

    public DateTime frameStartTime()
    {
        return frameStartTime;
    }

    public long maxRequestsPerPeriod()
    {
        return maxRequestsPerPeriod;
    }

    public long clockOffset()
    {
        return clockOffset;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode()
    {
        // Each long is folded into an int by XORing its high and low 32 bits, the same scheme as
        // Long.hashCode. For example, a clockOffset of 1L << 32 contributes 1.
        int result = identity.hashCode();
        result = 31 * result + frameStartTime.hashCode();
        result = 31 * result + (int) (clockOffset ^ (clockOffset >>> 32));
        result = 31 * result + (int) (maxRequestsPerPeriod ^ (maxRequestsPerPeriod >>> 32));
        return result;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals(Object anotherObject)
    {
        if (anotherObject != null && anotherObject instanceof State)
        {
            State other = (State) anotherObject;
            return identity.equals(other.identity) && frameStartTime.equals(other.frameStartTime) && clockOffset == other.clockOffset && maxRequestsPerPeriod == other.maxRequestsPerPeriod;
        }
        else
        {
            return false;
        }
    }

}
