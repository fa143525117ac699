/*
 * Builds an EstimatedStatisticsFormula from an algorithm identity, local and shared quota stores
 * and a quota formula, passing them through unchanged in the same order. Each call makes a new
 * formula instance, and that formula queries the stores again on every availableQuota() call
 * rather than at creation.
 */
package com.garletia.mule.throttling.v2.statistics.factory;

import com.garletia.mule.throttling.v2.identity.Algorithm;
import com.garletia.mule.throttling.v2.quota.formula.QuotaFormula;
import com.garletia.mule.throttling.v2.quota.store.LocalQuotaStore;
import com.garletia.mule.throttling.v2.quota.store.SharedQuotaStore;
import com.garletia.mule.throttling.v2.statistics.EstimatedStatisticsFormula;
import com.garletia.mule.throttling.v2.statistics.StatisticsFormula;

public class EstimatedStatisticsFormulaFactory implements StatisticsFormulaFactory
{

    @Override
    public StatisticsFormula createWith(final Algorithm algorithm, final LocalQuotaStore localMemory,
                                        final SharedQuotaStore sharedMemory, final QuotaFormula quotaFormula)
    {
        return new EstimatedStatisticsFormula(algorithm, localMemory, sharedMemory, quotaFormula);
    }

}
