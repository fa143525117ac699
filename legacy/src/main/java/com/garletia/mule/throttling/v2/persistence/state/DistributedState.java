package com.garletia.mule.throttling.v2.persistence.state;

import com.garletia.mule.throttling.v2.identity.Identity;

import org.joda.time.DateTime;

/**
 * {@link DistributedState} represents the {@link com.garletia.mule.throttling.v2.quota.DistributedQuota} of a {@link Sentinel} that needs to be persisted.
 */
public class DistributedState extends State
{

    private final long localServed;
    private final long localQuota;
    private final long globalAvailable;

    public DistributedState(Identity identity, long maxRequestsPerPeriod, long localServed, long localQuota, long globalAvailable, DateTime frameStartTime, long clockOffset)
    {
        super(identity, maxRequestsPerPeriod, frameStartTime, clockOffset);
        this.localServed = localServed;
        this.localQuota = localQuota;
        this.globalAvailable = globalAvailable;
    }

    /**
     * @return the number of requests served locally, i.e. meanwhile the quota was reserved.
     */
    public long localServed()
    {
        return localServed;
    }

    /**
     * @return the quota that was reserved in the distributed store.
     */
    public long localQuota()
    {
        return localQuota;
    }

    /**
     * @return the global number of requests available in the distributed store.
     */
    public long globalAvailable()
    {
        return globalAvailable;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode()
    {
        int result = super.hashCode();
        // Each long is folded into an int by xoring its high and low halves, the usual
        // Long.hashCode scheme.
        result = 31 * result + (int) (localServed ^ (localServed >>> 32));
        result = 31 * result + (int) (localQuota ^ (localQuota >>> 32));
        result = 31 * result + (int) (globalAvailable ^ (globalAvailable >>> 32));
        return result;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals(Object o)
    {
        if (this == o)
        {
            return true;
        }
        // A plain State with equal base fields is not equal to this one, although the base class
        // equals may still accept this one against it.
        if (!(o instanceof DistributedState))
        {
            return false;
        }
        // The base comparison covers identity, frame start, clock offset and max requests; only
        // the three quota counters are checked here.
        if (!super.equals(o))
        {
            return false;
        }

        DistributedState that = (DistributedState) o;

        if (localServed != that.localServed)
        {
            return false;
        }
        if (localQuota != that.localQuota)
        {
            return false;
        }
        // Two states are equal only when all three counters also match, which keeps equals
        // consistent with hashCode.
        return globalAvailable == that.globalAvailable;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString()
    {
        return "DistributedState{Identity: " + identity + ", Local served: " + localServed + ", Local quota: " + localQuota +
                ", Global quota: " + globalAvailable + ", Max requests per period: " + maxRequestsPerPeriod +
                ", Start time: " + frameStartTime + ", Clock offset: " + clockOffset + "}";
    }
}
