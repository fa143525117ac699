/*
 * Scheduled task that asks every persistence-aware lookup held by the manager to have each of its
 * algorithms write persistence data. It fetches the lookup list from the composite on each run, so
 * it sees lookups added or removed between runs. Lookups of other types are skipped.
 */
package com.garletia.mule.throttling;

import com.garletia.mule.throttling.builder.PersistenceAwareThrottlingAlgorithm;
import com.garletia.mule.throttling.builder.PersistenceAwareThrottlingPolicyLookup;
import com.garletia.mule.throttling.lookup.api.ThrottlingPolicyLookup;

import java.util.List;

import org.apache.log4j.Logger;
import org.mule.api.store.ObjectStoreException;

public class ThrottlingPersistenceRunnable implements Runnable {

    /**
     * Uses log4j directly, unlike the manager, which logs through commons-logging.
     */
    private static Logger LOGGER = Logger.getLogger(ThrottlingPersistenceRunnable.class);

    /**
     * Used only to reach the composite lookup on each run.
     */
    private MuleThrottlingManager muleThrottlingManager;

    public ThrottlingPersistenceRunnable(MuleThrottlingManager throttlingManager) {
        this.muleThrottlingManager = throttlingManager;
    }

    @Override
    public void run() {
        List<ThrottlingPolicyLookup> lookups = muleThrottlingManager.getCompositeThrottlingPolicyLookup().getLookups();
        for (ThrottlingPolicyLookup lookup : lookups) {
            // isAssignableFrom on the runtime class also accepts subclasses, the same result as an
            // instanceof check.
            if (PersistenceAwareThrottlingPolicyLookup.class.isAssignableFrom(lookup.getClass())) {
                PersistenceAwareThrottlingPolicyLookup persistenceAwarePolicyLookup = (PersistenceAwareThrottlingPolicyLookup) lookup;
                List<PersistenceAwareThrottlingAlgorithm> peristentAlgorithms = persistenceAwarePolicyLookup.getThrottlingAlgorithms();
                // A null algorithm list just means nothing to persist for this lookup.
                if (peristentAlgorithms != null) {
                    for(PersistenceAwareThrottlingAlgorithm algorithm : peristentAlgorithms) {
                        // The try is per algorithm, so one ObjectStoreException does not stop the
                        // rest. Any other exception leaves run, and a periodic task that throws is
                        // not run again by its ScheduledExecutorService.
                        try {
                            algorithm.updatePersistenceData();
                            if (LOGGER.isDebugEnabled()) {
                                // Logged only after a successful update, even though the message
                                // says "Updating".
                                LOGGER.debug("Updating throttling persistence data for algorithm " + algorithm.getAlgorithmId());
                            }
                        } catch (ObjectStoreException e) {
                            // Logged at info with only the algorithm id; the exception itself is
                            // dropped.
                            LOGGER.info("Error updating throttling persistence data for algorithm " + algorithm.getAlgorithmId());
                        }
                    }
                }
            }
        }
    }

}
