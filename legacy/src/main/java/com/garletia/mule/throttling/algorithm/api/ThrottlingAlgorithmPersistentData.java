/*
 * Serializable record that pairs a request count with the end of its time frame, held as a
 * Joda-Time DateTime. It has no setters.
 */
package com.garletia.mule.throttling.algorithm.api;

import java.io.Serializable;

import org.joda.time.DateTime;

public class ThrottlingAlgorithmPersistentData implements Serializable {

    /**
     * Fixed, so stored instances keep deserializing while the fields stay compatible.
     */
    private static final long serialVersionUID = 651684407884720153L;
    private long currentRequest;
    private DateTime endOfTimeFrame;

    public ThrottlingAlgorithmPersistentData(long currentRequest, DateTime endOfTimeFrame) {
        this.currentRequest = currentRequest;
        this.endOfTimeFrame = endOfTimeFrame;
    }

    public DateTime getEndOfTimeFrame() {
        return endOfTimeFrame;
    }

    public long getCurrentRequest() {
        return currentRequest;
    }
}
