package com.garletia.mule.throttling.algorithm.api;

import java.io.Serializable;

/**
 * Contains certain throttling statistics. Not all the algorithms needs to implement it.
 *
 */
public interface ThrottlingAlgorithmStatistics extends Serializable {

    /**
     * Requests counted in the current period, including the current one when it was allowed.
     */
    long getPeriodRequestDone();

    long getRemainingPeriodRequests();

    long getMaximumRequestAllowed();

    long getRenewalTimeInMillis();
}
