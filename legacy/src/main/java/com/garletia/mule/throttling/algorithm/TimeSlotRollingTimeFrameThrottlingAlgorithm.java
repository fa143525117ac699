/*
 * Decides whether a request fits within a rolling window of timePeriodMillis by splitting each
 * period into timeSlotCount slots and keeping, in the shared object store, a running total plus
 * per-slot counts. Counts are kept in two alternating sets: one for the current period and one for
 * the previous period. As time moves through the current period, the matching slots of the
 * previous set expire and are subtracted from the total. The start time, last access time, total
 * and cleaning position are all kept in the store, so instances that share the store and lock also
 * share the window.
 */
package com.garletia.mule.throttling.algorithm;

import com.garletia.mule.throttling.algorithm.api.AbstractThrottlingAlgorithm;
import com.garletia.mule.throttling.algorithm.api.ThrottlingAlgorithmStatistics;
import com.garletia.mule.throttling.algorithm.api.ThrottlingAlgorithmStatisticsNotSupported;

import java.util.concurrent.locks.Lock;

import org.mule.api.MuleRuntimeException;
import org.mule.api.store.ObjectStore;
import org.mule.api.store.ObjectStoreException;
import org.mule.config.i18n.CoreMessages;

class TimeSlotRollingTimeFrameThrottlingAlgorithm extends AbstractThrottlingAlgorithm<Long> {

    /**
     * Keys for the shared state. Slot counters use keys of the form set-position, such as "1-128",
     * so they never clash with these.
     */
    private static final String INITIAL_TIME_KEY = "it";
    private static final String LAST_ACCESS_TIME_KEY = "lat";
    private static final String REQUEST_COUNT = "ctfrc";
    private static final String LAST_CLEANED_SLOT = "lcs";
    private static long SIZE_IN_BYTES_2K = 2048;
    private static long LONG_SIZE_IN_BYTES = Long.SIZE / Byte.SIZE;
    /**
     * Defaults to 2048 / 8 = 256 slots per period.
     */
    protected static long MAXIMUM_TIME_SLOTS = SIZE_IN_BYTES_2K / LONG_SIZE_IN_BYTES;

    private long maximumRequestsPerPeriod;
    private long timePeriodMillis;
    /**
     * Read once for each instance from the system property. A non-numeric value makes Long.valueOf
     * throw during construction.
     */
    private long timeSlotCount = Long.valueOf(System.getProperty("mule.throttling.algorithm.slots", String.valueOf(MAXIMUM_TIME_SLOTS)));
    private long timeSlotSize;
    private long initialTime;
    private ThrottlingAlgorithmStatistics lastStatistics;

    public TimeSlotRollingTimeFrameThrottlingAlgorithm(final Lock lock, final ObjectStore<Long> objectStore, final long maximumRequestsPerPeriod, final long timePeriodMillis) {
        super(lock, objectStore);
        this.maximumRequestsPerPeriod = maximumRequestsPerPeriod;
        this.timePeriodMillis = timePeriodMillis;
        initialize();
        if (logger.isDebugEnabled()) {
            logger.debug("Creating TimeSlotRollingTimeFrameThrottlingAlgorithm with max request: " + maximumRequestsPerPeriod + " and time period in Millis: " + timePeriodMillis);
        }
    }

    private void initialize() {
        // Width of each slot. For example, 60000 ms / 256 gives 234 ms, and integer division drops
        // the remainder.
        this.timeSlotSize = Math.abs(this.timePeriodMillis / this.timeSlotCount);
        // Slots must be at least 2 ms wide, so the period must be at least twice the slot count.
        // With the default that is 512 ms.
        if (this.timeSlotSize <= 1) {
            throw new IllegalArgumentException("To use this algorithm the time period mas be grater than " + timeSlotCount * 2 + " milliseconds");
        }

        Lock lock = getLock();
        lock.lock();
        try {
            // Only the first instance on a store seeds the start time, last access time and total.
            // Later instances reuse the stored start, so every instance divides time on the same
            // grid.
            if (getObjectStore().contains(INITIAL_TIME_KEY)) {
                this.initialTime = getObjectStore().retrieve(INITIAL_TIME_KEY);
            } else {
                this.initialTime = System.currentTimeMillis();
                getObjectStore().store(INITIAL_TIME_KEY, this.initialTime);
                getObjectStore().store(LAST_ACCESS_TIME_KEY, this.initialTime);
                getObjectStore().store(REQUEST_COUNT, 0L);
            }
        } catch (ObjectStoreException e) {
            throw new MuleRuntimeException(e);
        } finally {
            lock.unlock();
        }
    }

    @Override
    protected boolean doThrottling() {
        try {
            long currentTimeInMillis = System.currentTimeMillis();
            long requestCount = retrieveValue(REQUEST_COUNT, 0L);

            long currentRequestSlotPosition = calculateSlotPosition(currentTimeInMillis);
            Long lastAccessTimeInMillis = retrieveValue(LAST_ACCESS_TIME_KEY, 0L);

            long currentSlotLocation = calculateSlotLocation(currentTimeInMillis);

            // The last access time is updated before the decision, so refused requests also count
            // as activity for the silence check and the set-change check.
            replaceStoreValue(LAST_ACCESS_TIME_KEY, currentTimeInMillis);

            // After more than a full period of silence every old count has expired, so the other
            // set and the current set are wiped and the count restarts at this one request.
            if (currentTimeInMillis - lastAccessTimeInMillis > this.timePeriodMillis) {
                cleanUpSlotLocation(getTheOtherSlotLocation(currentSlotLocation));
                cleanUpSlotLocation(currentSlotLocation);
                replaceStoreValue(LAST_CLEANED_SLOT, 0L);
                replaceStoreValue(REQUEST_COUNT, 1L);
                lastStatistics = new AlgorithmStatisticsBuilder()
                        .setMaximumRequestAllowed(this.maximumRequestsPerPeriod)
                        .setPeriodRequestDone(1)
                        .setTimeUntilNewRequestAreAllowed(this.timePeriodMillis)
                        .build();
                return true;
            }

            long previousRequestSlotLocation = calculateSlotLocation(lastAccessTimeInMillis);

            long iterationSlotPosition;
            // If the set has changed since the last request, the old set is the one filled during
            // the previous period, and none of it has been cleaned yet.
            if (previousRequestSlotLocation != currentSlotLocation) {
                iterationSlotPosition = 0;
            } else {
                iterationSlotPosition = retrieveValue(LAST_CLEANED_SLOT, 0L);
            }

            long oldSlotLocation = getTheOtherSlotLocation(currentSlotLocation);

            // If cleaning has already reached this slot, nothing more leaves the window. The old
            // slot at the current position stays until time moves past it.
            if (iterationSlotPosition < currentRequestSlotPosition) {
                for (; iterationSlotPosition != currentRequestSlotPosition; iterationSlotPosition++) {
                    String requestCountInOldSlotPositionKey = getKey(oldSlotLocation, iterationSlotPosition);
                    long iterationSlotRequestCount = retrieveValue(requestCountInOldSlotPositionKey, 0L);
                    removeValue(requestCountInOldSlotPositionKey);
                    requestCount -= iterationSlotRequestCount;
                }
            }

            // Saving the cleaned position lets the next request in the same period resume from
            // here instead of starting again at zero.
            replaceStoreValue(LAST_CLEANED_SLOT, iterationSlotPosition);

            if (requestCount < this.maximumRequestsPerPeriod) {
                replaceStoreValue(REQUEST_COUNT, requestCount + 1);

                lastStatistics = new AlgorithmStatisticsBuilder()
                        .setMaximumRequestAllowed(this.maximumRequestsPerPeriod)
                        .setPeriodRequestDone(requestCount + 1)
                        .setTimeUntilNewRequestAreAllowed(this.timePeriodMillis)
                        .build();

                // Only allowed requests are added to a slot, so refused ones never lower the total
                // when they expire.
                Long currentSlotPositionRequestCount = retrieveValue(getKey(currentSlotLocation, currentRequestSlotPosition), 0L);

                replaceStoreValue(getKey(currentSlotLocation, currentRequestSlotPosition), currentSlotPositionRequestCount + 1);
                return true;
            } else {
                // The total is still written back because expired counts were subtracted above.
                replaceStoreValue(REQUEST_COUNT, requestCount);
                lastStatistics = new AlgorithmStatisticsBuilder()
                        .setMaximumRequestAllowed(this.maximumRequestsPerPeriod)
                        .setPeriodRequestDone(requestCount)
                        .setTimeUntilNewRequestAreAllowed(this.timePeriodMillis)
                        .build();
                return false;
            }
        } catch (ObjectStoreException e) {
            throw new MuleRuntimeException(e);
        } finally {
            // Runs in finally, so the slot dump is logged at trace level even when the decision
            // throws.
            if (logger.isTraceEnabled()) {
                prettyPrintSlots();
            }
        }
    }

    private void prettyPrintSlots() {
        for (int slotNumber = 0; slotNumber < 2; slotNumber++) {
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append("Slot: " + slotNumber + " ");
            stringBuilder.append("{ ");
            // Prints positions 0 to 255 of both sets, a fixed range that does not depend on
            // timeSlotCount.
            for (int slotPosition = 0; slotPosition < 256; slotPosition++) {
                stringBuilder.append(retrieveValue(getKey(slotNumber, slotPosition), 0l) + " , ");
            }
            stringBuilder.append(" }");
            logger.trace(stringBuilder.toString());
        }
    }

    private void cleanUpSlotLocation(final long slotLocation) {
        for (int slotPosition = 0; slotPosition < timeSlotCount; slotPosition++) {
            removeValue(getKey(slotLocation, slotPosition));
        }
    }

    private String getKey(final long slotLocation, final long slotPosition) {
        return slotLocation + "-" + slotPosition;
    }

    private long getTheOtherSlotLocation(final long slotLocation) {
        // Turns 0 into 1 and 1 into 0.
        return (slotLocation + 1) % 2;
    }

    private long calculateSlotLocation(final long absoluteTimeInMillis) {
        // Even-numbered periods since the start use set 0 and odd ones use set 1. With a 60000 ms
        // period, 130000 ms after the start is period 2, so it uses set 0.
        return ((absoluteTimeInMillis - this.initialTime) / this.timePeriodMillis) % 2;
    }

    private long calculateSlotPosition(final long absoluteTimeInMillis) {
        long normalizedTime = normalizeTime(absoluteTimeInMillis);
        long position = Math.abs(normalizedTime / this.timeSlotSize);
        return position;
    }

    /**
     * Gives the offset of a time within its period. For times at or after the start this equals
     * the remainder after dividing by the period, so 130000 ms with a 60000 ms period gives 10000.
     */
    private long normalizeTime(final long absoluteTimeInMillis) {
        long timeAfterInitialTime = absoluteTimeInMillis - this.initialTime;
        long normalizedTime;
        if (timeAfterInitialTime < this.timePeriodMillis) {
            normalizedTime = timeAfterInitialTime;
        } else {
            normalizedTime = (timeAfterInitialTime) - (this.timePeriodMillis * (timeAfterInitialTime / this.timePeriodMillis));
        }
        return normalizedTime;
    }

    @Override
    public ThrottlingAlgorithmStatistics getStatistics() throws ThrottlingAlgorithmStatisticsNotSupported {
        // Statistics are held only in this instance. They are absent until this instance has
        // handled a request, even if the shared store already holds counts.
        if (lastStatistics == null) {
            throw new ThrottlingAlgorithmStatisticsNotSupported(CoreMessages.createStaticMessage("algorithm statistics not supported without throttle being used"));
        }
        return lastStatistics;
    }
}
