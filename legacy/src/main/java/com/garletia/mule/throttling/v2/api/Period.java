/*
 * Adds to the base Period a way to update from a Clock.
 */
package com.garletia.mule.throttling.v2.api;

import com.garletia.mule.throttling.v2.time.clock.Clock;

public interface Period extends com.garletia.mule.throttling.algorithm.api.Period {
    void updateWith(Clock clock);
}
