/*
 * Decides for each request whether it may pass by comparing the Quota's served count with its
 * total inside the current TimeFrame. throttle, getStatistics and currentState each first call
 * updateFrameIfHasFinished, which moves to the next frame and tells the quota its frame was reset,
 * so counts do not carry over from a finished frame. Those three methods share the instance lock,
 * so the frame check, the comparison and serve run as one step. After dispose, throttle rejects
 * every call. Equality and the identity accessors delegate to the wrapped Identity.
 */
package com.garletia.mule.throttling.v2;

import com.garletia.mule.throttling.algorithm.api.ThrottlingAlgorithm;
import com.garletia.mule.throttling.algorithm.api.ThrottlingAlgorithmStatistics;
import com.garletia.mule.throttling.algorithm.api.ThrottlingAlgorithmStatisticsNotSupported;
import com.garletia.mule.throttling.v2.api.TimeFrame;
import com.garletia.mule.throttling.v2.identity.Identity;
import com.garletia.mule.throttling.v2.persistence.recorder.NoRecorder;
import com.garletia.mule.throttling.v2.persistence.recorder.StateRecorder;
import com.garletia.mule.throttling.v2.persistence.state.State;
import com.garletia.mule.throttling.v2.quota.Quota;
import com.garletia.mule.throttling.v2.statistics.ThrottlingStatistics;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Throttling algorithm that serves a request only while the quota of the current time frame is not used up.
 * When a time frame finishes, the next one is started and the quota is reset.
 */
public class Sentinel implements ThrottlingAlgorithm, Identity {
    private final static Logger LOGGER = LogManager.getLogger(Sentinel.class);

    private final Identity identity;
    private final Quota quota;
    /**
     * Besides the constructor, only updateFrameIfHasFinished reassigns this.
     */
    private TimeFrame lastFrame;
    private StateRecorder recorder;
    private boolean disposed;

    public Sentinel(Identity identity, TimeFrame timeFrame, Quota quota) {
        this.identity = identity;
        this.lastFrame = timeFrame;
        this.quota = quota;
        // Until registerRecorder replaces it, the recorder is a NoRecorder built around this
        // instance; dispose disposes whichever recorder is current at that moment.
        this.recorder = new NoRecorder(this);
        this.disposed = false;
    }

    @Override
    public synchronized boolean throttle() {
        // A disposed instance logs an error and answers false, so it rejects the request instead
        // of serving it.
        if (disposed) {
            LOGGER.error("Sentinel algorithm: " + this.toString() + " has been disposed and throttle method was called");
            return false;
        }
        updateFrameIfHasFinished();
        // Runs after any frame roll and before served and total are read.
        quota.aboutToQuery();
        // Strict less-than: with a total of 3, calls seeing served 0, 1 and 2 pass and raise
        // served to 3, and the fourth is rejected until the frame resets.
        boolean handlesRequest = quota.served() < quota.total();
        if (handlesRequest) {
            quota.serve();
        }
        return handlesRequest;
    }

    @Override
    public synchronized ThrottlingAlgorithmStatistics getStatistics() throws ThrottlingAlgorithmStatisticsNotSupported {
        // Synchronized, so the frame cannot roll here while throttle runs on another thread.
        updateFrameIfHasFinished();
        // The remaining time of the possibly just-rolled frame is attached to the statistics the
        // quota builds.
        return quota.statistics().timeUntilNextFrame(lastFrame.timeUntilNextTimeFrame()).build();
    }

    @Override
    public void dispose() {
        recorder.dispose();
        quota.dispose();
        disposed = true;
    }

    public synchronized State currentState() {
        updateFrameIfHasFinished();
        try {
            // getStatistics takes the same lock again, which Java monitors allow, and repeats the
            // frame check before the quota builds the state from its statistics and the current
            // frame.
            return quota.currentStateGiven((ThrottlingStatistics) getStatistics(), lastFrame);
        } catch (ThrottlingAlgorithmStatisticsNotSupported throttlingAlgorithmStatisticsNotSupported) {
            // The checked exception is rethrown unchecked and keeps only its message.
            throw new RuntimeException(throttlingAlgorithmStatisticsNotSupported.getMessage());
        }
    }

    public void registerRecorder(StateRecorder recorder) {
        this.recorder = recorder;
    }

    @Override
    public boolean equals(Object anotherObject) {
        if (anotherObject != null) {
            if (anotherObject instanceof Sentinel) {
                Sentinel otherAlgorithm = (Sentinel) anotherObject;
                // Two instances are equal when their algorithm ids match, whatever their node id,
                // frame or quota.
                return algorithmId().equals(otherAlgorithm.algorithmId());
            }
        }
        return false;
    }

    /**
     * Advances by exactly one next() call per invocation and resets the quota each time it does.
     */
    protected void updateFrameIfHasFinished() {
        if (lastFrame.hasFinished()) {
            lastFrame = lastFrame.next();
            quota.frameHasBeenReset();
            LOGGER.debug("{} - Frame has been reset, new frame is: {}", identity, lastFrame);
        }
    }

    @Override
    public String algorithmId() {
        return identity.algorithmId();
    }

    @Override
    public String nodeId() {
        return identity.nodeId();
    }

    @Override
    public String toString() {
        // For example, algorithm id "a" on node "n" prints as "{a, n}".
        return "{" + algorithmId() + ", " + nodeId() + "}";
    }

    public Identity identity() {
        return identity;
    }
}
