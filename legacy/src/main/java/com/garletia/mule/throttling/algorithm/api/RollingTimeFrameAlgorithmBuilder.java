/*
 * Collects the limit, window length and identifier. build() then creates a rolling time frame
 * algorithm over a lock and a non-persistent object store from the Mule context, both named after
 * the configuration id and the identifier.
 */
package com.garletia.mule.throttling.algorithm.api;

import com.garletia.mule.throttling.algorithm.RequestPerRollingTimeFrameThrottlingAlgorithm;

import org.mule.api.MuleContext;
import org.mule.api.store.ObjectStoreManager;
import org.mule.util.lock.LockFactory;

/**
 * Builder that cretes {@link RequestPerRollingTimeFrameThrottlingAlgorithm}
 */
public class RollingTimeFrameAlgorithmBuilder {

    /**
     * Fields that are never set stay 0 and are passed to the algorithm as they are.
     */
    private long maximumRequestsPerPeriod;
    private long timePeriodMillis;
    private MuleContext muleContext;
    private String algorithmUniqueIdentifier;

    public RollingTimeFrameAlgorithmBuilder(MuleContext muleContext) {
        this.muleContext = muleContext;
    }

    public RollingTimeFrameAlgorithmBuilder setMaximumRequestsPerPeriod(long maximumRequestsPerPeriod) {
        this.maximumRequestsPerPeriod = maximumRequestsPerPeriod;
        return this;
    }

    public RollingTimeFrameAlgorithmBuilder setTimePeriodMillis(long timePeriodMillis) {
        this.timePeriodMillis = timePeriodMillis;
        return this;
    }

    public RollingTimeFrameAlgorithmBuilder setAlgorithmUniqueIdentifier(String algorithmUniqueIdentifier) {
        this.algorithmUniqueIdentifier = algorithmUniqueIdentifier;
        return this;
    }

    public ThrottlingAlgorithm build() {
        ObjectStoreManager objectStoreManager = (ObjectStoreManager) this.muleContext.getRegistry().get("_muleObjectStoreManager");
        LockFactory lockFactory = this.muleContext.getLockFactory();

        // Builds that share an identifier within one configuration get the same lock and store,
        // and so share request counts.
        String uniqueName = this.muleContext.getConfiguration().getId() + "-" + algorithmUniqueIdentifier;
        RequestPerRollingTimeFrameThrottlingAlgorithm requestPerRollingTimeFrameThrottlingAlgorithm = new RequestPerRollingTimeFrameThrottlingAlgorithm(lockFactory.createLock(uniqueName), objectStoreManager.getObjectStore(uniqueName, false), maximumRequestsPerPeriod, timePeriodMillis,this.muleContext);
        return requestPerRollingTimeFrameThrottlingAlgorithm;
    }
}
