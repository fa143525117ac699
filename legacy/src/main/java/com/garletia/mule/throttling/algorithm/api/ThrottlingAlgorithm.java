package com.garletia.mule.throttling.algorithm.api;

import org.mule.api.lifecycle.Disposable;

/**
 * Throttling Algorithm implementations need to implement this interface
 *
 */
public interface ThrottlingAlgorithm extends Disposable {

    /**
     * The implementation need to implement the logic to avoid having a throttle greater than the one specified in the quota configuration.
     *
     * @return true if the throttling request is allowed. False otherwise.
     */
    boolean throttle();

    /**
     * Gets the current throttling algorithm statistics.
     *
     * @return the {@link ThrottlingAlgorithmStatistics}
     * @throws ThrottlingAlgorithmStatisticsNotSupported if the statistics are not posible for the current algorithms
     */
    ThrottlingAlgorithmStatistics getStatistics() throws ThrottlingAlgorithmStatisticsNotSupported;

    /**
     * Releases any resources that are retained by the algorithm
     */
    @Override
    void dispose();

}
