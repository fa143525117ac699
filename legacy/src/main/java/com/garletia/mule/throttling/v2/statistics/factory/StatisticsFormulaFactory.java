/*
 * Declares how a StatisticsFormula is built from an algorithm identity, a local quota store, a
 * shared quota store and a quota formula, so the estimation strategy is chosen by choosing the
 * factory.
 */
package com.garletia.mule.throttling.v2.statistics.factory;

import com.garletia.mule.throttling.v2.identity.Algorithm;
import com.garletia.mule.throttling.v2.quota.formula.QuotaFormula;
import com.garletia.mule.throttling.v2.quota.store.LocalQuotaStore;
import com.garletia.mule.throttling.v2.quota.store.SharedQuotaStore;
import com.garletia.mule.throttling.v2.statistics.StatisticsFormula;

public interface StatisticsFormulaFactory {
	StatisticsFormula createWith(final Algorithm identity, final LocalQuotaStore localMemory,
								 final SharedQuotaStore sharedMemory, final QuotaFormula quotaFormula);
}
