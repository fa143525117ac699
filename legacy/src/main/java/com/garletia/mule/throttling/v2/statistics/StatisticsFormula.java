/*
 * Declares one operation that reports how many requests can still be served.
 */
package com.garletia.mule.throttling.v2.statistics;

public interface StatisticsFormula
{
    long availableQuota();
}
