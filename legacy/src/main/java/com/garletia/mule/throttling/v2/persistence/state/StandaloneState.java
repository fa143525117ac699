/*
 * Snapshot of a standalone quota that adds only the quota still available to the fields State
 * holds, with the clock offset fixed at 0.
 */
package com.garletia.mule.throttling.v2.persistence.state;

import com.garletia.mule.throttling.v2.identity.Identity;

import org.joda.time.DateTime;

/**
 * {@link StandaloneState} represents the {@link com.garletia.mule.throttling.v2.quota.StandaloneQuota} of a {@link Sentinel} that needs to be persisted.
 */
public class StandaloneState extends State
{

    /**
     * This field takes no part in equals or hashCode, which are inherited from State.
     */
    private final long availableQuota;

    public StandaloneState(Identity identity, long maxRequestsPerPeriod, long availableQuota, DateTime frameStartTime)
    {
        super(identity, maxRequestsPerPeriod, frameStartTime, 0);
        this.availableQuota = availableQuota;
    }

    /**
     * Derived as maximum minus available: with 100 allowed and 30 available, served() returns 70.
     */
    public long served()
    {
        return maxRequestsPerPeriod - availableQuota;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString()
    {
        return "StandaloneState" + "{" +
                "availableQuota: " + availableQuota +
                ",frameStartTime: " + frameStartTime +
                ",clockOffset: " + clockOffset +
                ",maxRequestsPerPeriod: " + maxRequestsPerPeriod +
                '}';
    }

}
