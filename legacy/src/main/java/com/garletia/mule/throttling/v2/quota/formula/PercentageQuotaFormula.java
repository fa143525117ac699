/*
 * Works out how much quota one node should ask for: the cluster's per-period maximum is split
 * evenly among its known members, then scaled by a fixed fraction.
 */
package com.garletia.mule.throttling.v2.quota.formula;

import com.garletia.mule.throttling.v2.identity.Algorithm;
import com.garletia.mule.throttling.v2.quota.store.SharedQuotaStore;

public class PercentageQuotaFormula implements QuotaFormula {

    private final double percentage;
    private final SharedQuotaStore sharedStore;
    private final Algorithm algorithm;

    public PercentageQuotaFormula(Algorithm algorithm, double percentage, SharedQuotaStore sharedStore) {
        this.algorithm = algorithm;
        this.percentage = percentage;
        this.sharedStore = sharedStore;
    }

    public long expectedQuota() {
        // The long division truncates before the scaling. For 100 requests over 3 members that
        // gives 33, times 0.5 is 16.5, which is cut to 16. Any result below 1 is raised to 1.
        long expectedQuota = (long) ((sharedStore.maxRequestsPerPeriod(algorithm) / sharedStore.membersCount(algorithm)) * percentage);
        if (expectedQuota < 1) {
            expectedQuota = 1;
        }

        return expectedQuota;
    }

}
