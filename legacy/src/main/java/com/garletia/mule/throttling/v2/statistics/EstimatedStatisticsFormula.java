package com.garletia.mule.throttling.v2.statistics;

import com.garletia.mule.throttling.v2.identity.Algorithm;
import com.garletia.mule.throttling.v2.quota.formula.QuotaFormula;
import com.garletia.mule.throttling.v2.quota.store.LocalQuotaStore;
import com.garletia.mule.throttling.v2.quota.store.SharedQuotaStore;

/**
 * Statistics Formula that calculates remaining requests to be served based on a probabilistic approach of how many
 * members there are in the cluster and how much local requests each one has been assigned
 */
public class EstimatedStatisticsFormula implements StatisticsFormula
{

    private final LocalQuotaStore localStore;
    private final SharedQuotaStore sharedStore;
    private final QuotaFormula quotaFormula;
    private final Algorithm identity;

    /**
     *
     * @param algorithm The identity of the algorithm
     * @param localStore The local copy of the quota store
     * @param sharedStore The shared store
     * @param quotaFormula The formula to calculate the local quota
     */
    public EstimatedStatisticsFormula(final Algorithm algorithm, final LocalQuotaStore localStore,
                                        final SharedQuotaStore sharedStore, final QuotaFormula quotaFormula)
    {
        this.identity = algorithm;
        this.localStore = localStore;
        this.sharedStore = sharedStore;
        this.quotaFormula = quotaFormula;
    }

    @Override
    public long availableQuota()
    {
        // Requests this node may still serve under its own local quota; negative if it has served
        // more than assigned.
        long qL = localStore.quota() - localStore.servedRequests();
        // The quota that should be available at the node level if the global quota is enforced by all the cluster members
        long qD = quotaFormula.expectedQuota();
        // The current cluster membership size
        long maxN = sharedStore.membersCount(identity);
        // The quota calculated for the cluster at the moment the store was updated
        long qM = sharedStore.cachedAvailableQuota(identity);
        // The maximum requests the user should be able to do in the current time frame
        long maxRequests = sharedStore.maxRequestsPerPeriod(identity);

        //qE =  qL + qD * (N-1) + qM
        long estimatedAvailableQuota = qL + qD * (maxN - 1) + qM;

        // With nothing left locally and nothing cached for the cluster, the estimate is forced to
        // zero even if qD times the other members is positive.
        if (qL == 0 && qM == 0)
        {
            estimatedAvailableQuota = 0;
        }

        // Caps the estimate at the period maximum less what this node served, e.g. maxRequests
        // 100, served 30 and estimate 150 gives 70.
        if (estimatedAvailableQuota >= maxRequests)
        {
            estimatedAvailableQuota = maxRequests - localStore.servedRequests();
        }
        return estimatedAvailableQuota;
    }
}
