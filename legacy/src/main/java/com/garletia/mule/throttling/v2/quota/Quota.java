package com.garletia.mule.throttling.v2.quota;

import com.garletia.mule.throttling.v2.api.TimeFrame;
import com.garletia.mule.throttling.v2.persistence.state.State;
import com.garletia.mule.throttling.v2.statistics.StatisticsBuilder;
import com.garletia.mule.throttling.v2.statistics.ThrottlingStatistics;

import org.mule.api.lifecycle.Disposable;

/**
 * {@link Quota} represents the interface that needs to be fulfilled by any
 * quota retrieval.
 *
 * Every algorithm implementation needs to be able to serve requests
 */
public interface Quota<T extends Quota> extends Disposable
{

    /**
     * Once a period expires all the requests served and
     * the available quota is reset. This method has to be invoked immediately after
     * that process.
     *
     * @return the same instance for method chaining
     */
    T frameHasBeenReset();

    /**
     * Whenever a query is executed, some checks need to be performed before
     * executing the possibly blocking operation.
     *
     * @return the same instance for method chaining
     */
    T aboutToQuery();

    /**
     * @return the amount of requests served on this node.
     */
    long served();

    /**
     * @return the total amount of quota available
     */
    long total();

    /**
     * When a request has been served it needs to be reported immediately so the algorithm
     * can take decisions upon it.
     *
     * @return the same instance for method chaining
     */
    T serve();

    /**
     * @return statistics that can be consumed by the monitoring endpoints.
     */
    StatisticsBuilder statistics();

    /**
     * The algorithm can be restarted by loading the current state from
     * a persistent medium and then recover its inner representation.
     *
     * @param statistics the current statistics based on the rolling time frame
     * @param inCurrentFrame the current algorithm's time frame
     * @return the quota's current state given the state parameters.
     */
    State currentStateGiven(ThrottlingStatistics statistics, TimeFrame inCurrentFrame);

}
