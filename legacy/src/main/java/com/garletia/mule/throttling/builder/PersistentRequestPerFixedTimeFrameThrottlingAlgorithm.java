/*
 * A fixed-window request counter that keeps its counter and frame end in a persistent Mule object
 * store under its algorithm id. The constructor restores a saved counter only if the saved frame
 * has not ended yet. updatePersistenceData replaces the saved entry. dispose saves the state when
 * the context is stopping and deletes it when the algorithm is discarded at any other time.
 */
package com.garletia.mule.throttling.builder;

import com.garletia.mule.throttling.algorithm.api.ThrottlingAlgorithmPersistentData;

import java.io.Serializable;

import org.apache.log4j.Logger;
import org.joda.time.DateTime;
import org.mule.api.MuleContext;
import org.mule.api.store.ObjectStore;
import org.mule.api.store.ObjectStoreException;

public class PersistentRequestPerFixedTimeFrameThrottlingAlgorithm extends RequestPerFixedTimeFrameThrottlingAlgorithm implements PersistenceAwareThrottlingAlgorithm {
    private String algorithmId;
    private ObjectStore<ThrottlingAlgorithmPersistentData> persistencePartition;
    /**
     * Set once dispose deletes the data outside shutdown. After that, updatePersistenceData writes
     * nothing, so a late save cannot bring the entry back.
     */
    private boolean parentPolicyRemoved;
    private MuleContext muleContext;

    private final static Logger LOGGER = Logger.getLogger(PersistentRequestPerFixedTimeFrameThrottlingAlgorithm.class);

    public PersistentRequestPerFixedTimeFrameThrottlingAlgorithm(TimeFrame timeFrame, long maximumRequestsPerPeriod, MuleContext muleContext, String algorithmId) {
        super(timeFrame, maximumRequestsPerPeriod);

        this.algorithmId = algorithmId;
        this.muleContext = muleContext;

        // Every instance shares this one store, and entries are told apart only by algorithm id.
        this.persistencePartition = this.muleContext.getObjectStoreManager().getObjectStore("_ThrottlingPersistentStore_", true);

        ThrottlingAlgorithmPersistentData persistentData = (ThrottlingAlgorithmPersistentData)getPersistentValue(this.algorithmId);
        if (persistentData != null) {
            DateTime endOfLastWindow = persistentData.getEndOfTimeFrame();
            long currentRequest = persistentData.getCurrentRequest();
            long currentTime = System.currentTimeMillis();

            // Only a frame that is still running is resumed. Example: a 60000 ms frame saved to
            // end 20000 ms from now gives a frame that started 40000 ms ago, with the saved count.
            // A frame that has already ended starts over at zero. The cast requires the given time
            // frame to be a RegularTimeFrame.
            if (endOfLastWindow != null && endOfLastWindow.getMillis() > currentTime) {
                super.currentRequest = currentRequest;
                super.timeFrame = new RegularTimeFrame(endOfLastWindow.minus(timeFrame.getTimeFrameInMillis()), ((RegularTimeFrame)timeFrame).getPeriod());
            } else {
                super.currentRequest = 0;
            }
        } else {
            super.currentRequest = 0;
        }
    }

    /**
     * Returns null both when nothing is stored and when the store fails, so a failed read is
     * treated the same as having no saved data.
     */
    private Object getPersistentValue(Serializable key) {
        try {
            if (persistencePartition == null || !persistencePartition.contains(key)) {
                return null;
            }

            return persistencePartition.retrieve(key);
        } catch (ObjectStoreException e) {
            if (LOGGER.isDebugEnabled())
                LOGGER.debug("Persistent throttling data for algorithm " + algorithmId + " not found");
        }
        return null;
    }

    public void updatePersistenceData() throws ObjectStoreException {
        if (!parentPolicyRemoved) {
            removePersistenceData();

            // The frame end is stored as an absolute time, so a later start can tell whether that
            // frame has already passed.
            persistencePartition.store(algorithmId, new ThrottlingAlgorithmPersistentData(currentRequest, getEndOfTimeFrame()));
        }
    }

    private void removePersistenceData() {
        try {
            if (persistencePartition.contains(algorithmId)) {
                persistencePartition.remove(algorithmId);
            }
        } catch (ObjectStoreException e) {
            if (LOGGER.isDebugEnabled())
                LOGGER.debug("Persistent throttling data for algorithm " + algorithmId + " not found");
        }
    }

    @Override
    public void dispose() {
        try {
            LOGGER.debug("Dumping Throttling Persistence Data before disposing algorithm");
            // During shutdown the state is saved for the next start. At any other time the
            // algorithm is being discarded, so its entry is deleted.
            if (muleContext.isStopping()) {
                updatePersistenceData();
            } else {
                parentPolicyRemoved = true;
                removePersistenceData();
            }
        } catch (ObjectStoreException e) {
            if (LOGGER.isDebugEnabled())
                LOGGER.debug("Error trying to dump throttling data for algorithm " + algorithmId);
        }
        super.dispose();
    }

    private DateTime getEndOfTimeFrame() {
        long timeUntilNextTimeFrame = timeFrame.timeUntilNextTimeFrame();

        // Example: with 15000 ms left in the frame at time t, the stored end is t + 15000.
        return new DateTime(System.currentTimeMillis() + timeUntilNextTimeFrame);
    }

    @Override
    public String getAlgorithmId() {
        return algorithmId;
    }
}
