package com.garletia.mule.throttling.v2.quota;

import com.garletia.mule.throttling.v2.identity.Identity;
import com.garletia.mule.throttling.v2.quota.store.LocalQuotaStore;
import com.garletia.mule.throttling.v2.time.frame.RollingTimeFrame;

import java.util.LinkedList;
import java.util.List;

import org.joda.time.DateTime;

/**
 * {@link TimestampQuota} represents a special case in the quota algorithm,
 * working on top of a {@link RollingTimeFrame}.
 *
 * Contrary to the {@link StandaloneQuota}, every request serve stores its
 * expiration time, so it can be discounted later once the time frame has
 * moved past it.
 */
public class TimestampQuota extends StandaloneQuota {

    private static final int FIRST = 0;

    private final RollingTimeFrame timeFrame;
    private List<DateTime> requestExpirationTimes;

	public TimestampQuota(Identity identity, RollingTimeFrame timeFrame, LocalQuotaStore localQuotaStore) {
		super(identity, localQuotaStore);
		this.timeFrame = timeFrame;
        this.requestExpirationTimes = new LinkedList<DateTime>();
    }

    /**
     * Removes the expired requests and discounts them from the
     * served requests.
     * 
     * {@inheritDoc}
     */
    @Override
    public StandaloneQuota aboutToQuery()
    {
        super.aboutToQuery();
        // Expired entries are discounted from served so the window only counts recent requests.
        int expiredRequestAmount = removeExpiredRequests();
        if (expiredRequestAmount > 0)
        {
            long allServed = served();
            localStore.set().served(allServed - expiredRequestAmount);
        }

        return this;
    }

    @Override
    public StandaloneQuota serve() {
        super.serve();
        // The expiry is the frame start plus the frame length, e.g. a start of 1000 ms with a
        // 60000 ms frame expires at 61000 ms.
        DateTime expirationTime = new DateTime(timeFrame.startTime().getMillis() + timeFrame.getTimeFrameInMillis());
        requestExpirationTimes.add(expirationTime);
        return this;
    }


    private int removeExpiredRequests() {
        DateTime expirationTime = timeFrame.startTime();
        int expiredRequests = 0;
        // Entries are appended in serve order and expiries rise with the frame start, so scanning
        // stops at the first one still live.
        while (!expirationTimesIsEmpty() && requestExpirationTimes.get(FIRST).isBefore(expirationTime)) {
            requestExpirationTimes.remove(FIRST);
            expiredRequests++;
        }
        return expiredRequests;
    }

    private boolean expirationTimesIsEmpty() {
        return requestExpirationTimes.size() == 0;
    }

}
