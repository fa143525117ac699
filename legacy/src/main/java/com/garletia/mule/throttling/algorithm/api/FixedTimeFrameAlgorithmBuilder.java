/*
 * Collects the limit, period, optional renewal date and identifier. build() then assembles a fixed
 * time frame algorithm from a lock and a non-persistent object store, both taken from the Mule
 * context. With no renewal date, MONTH and YEAR get calendar month or year frames. Every other
 * case gets a regular frame anchored at the renewal date. Setters return the builder for chaining,
 * and setPeriod must be called before build().
 */
package com.garletia.mule.throttling.algorithm.api;

import com.garletia.mule.throttling.algorithm.MonthTimeFrame;
import com.garletia.mule.throttling.algorithm.RegularTimeFrame;
import com.garletia.mule.throttling.algorithm.RequestPerFixedTimeFrameThrottlingAlgorithm;
import com.garletia.mule.throttling.algorithm.TimeFrame;
import com.garletia.mule.throttling.algorithm.YearTimeFrame;

import java.util.Calendar;

import org.mule.api.MuleContext;
import org.mule.api.store.ObjectStoreManager;
import org.mule.util.lock.LockFactory;

/**
 * Builder that cretes {@link RequestPerFixedTimeFrameThrottlingAlgorithm}
 */
public class FixedTimeFrameAlgorithmBuilder {

    private long maximumRequestsPerPeriod;
    private Period period;
    private Calendar renewalDate;
    private MuleContext muleContext;
    private String algorithmUniqueIdentifier;

    public FixedTimeFrameAlgorithmBuilder(MuleContext muleContext) {
        this.muleContext = muleContext;
    }

    public FixedTimeFrameAlgorithmBuilder setMaximumRequestsPerPeriod(long maximumRequestsPerPeriod) {
        this.maximumRequestsPerPeriod = maximumRequestsPerPeriod;
        return this;
    }

    public FixedTimeFrameAlgorithmBuilder setPeriod(Period period) {
        this.period = period;
        return this;
    }

    public FixedTimeFrameAlgorithmBuilder setRenewalDate(Calendar renewalDate) {
        this.renewalDate = renewalDate;
        return this;
    }

    public FixedTimeFrameAlgorithmBuilder setAlgorithmUniqueIdentifier(String algorithmUniqueIdentifier) {
        this.algorithmUniqueIdentifier = algorithmUniqueIdentifier;
        return this;
    }

    public ThrottlingAlgorithm build() {
        ObjectStoreManager objectStoreManager = (ObjectStoreManager) this.muleContext.getRegistry().get("_muleObjectStoreManager");
        LockFactory lockFactory = this.muleContext.getLockFactory();
        // The lock and store share the name configId-identifier, so builds with the same
        // identifier in one configuration share their counts.
        String uniqueName = this.muleContext.getConfiguration().getId() + "-" + algorithmUniqueIdentifier;
        TimeFrame timeFrame;
        // The shown Period constants do not override equals, so this is an identity check. Only
        // the MONTH and YEAR constants themselves get calendar frames, and a custom period of the
        // same length gets a regular frame.
        if ((period.equals(Period.MONTH) || period.equals(Period.YEAR)) && renewalDate == null) {
            if (period.equals(Period.MONTH)) {
                timeFrame = new MonthTimeFrame();
            } else {
                timeFrame = new YearTimeFrame();
            }
        } else {
            // The default is stored in the field, so later build calls on this builder reuse the
            // same anchor day.
            if (renewalDate == null) {
                // The default anchor is today with the hour, minutes and seconds cleared. HOUR_OF_DAY
                // is the 24-hour field, and the milliseconds are cleared as well.
                renewalDate = Calendar.getInstance();
                renewalDate.set(Calendar.HOUR_OF_DAY, 0);
                renewalDate.set(Calendar.MINUTE, 0);
                renewalDate.set(Calendar.SECOND, 0);
                renewalDate.set(Calendar.MILLISECOND, 0);
            }
            timeFrame = new RegularTimeFrame(renewalDate, period);
        }
        // The false flag asks the manager for a non-persistent store.
        return new RequestPerFixedTimeFrameThrottlingAlgorithm(lockFactory.createLock(uniqueName), objectStoreManager.getObjectStore(uniqueName, false), timeFrame, maximumRequestsPerPeriod);
    }
}
