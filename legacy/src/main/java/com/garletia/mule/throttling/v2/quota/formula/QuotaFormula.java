/*
 * Contract for the quota amount a node should request.
 */
package com.garletia.mule.throttling.v2.quota.formula;

public interface QuotaFormula {

    long expectedQuota();

}
