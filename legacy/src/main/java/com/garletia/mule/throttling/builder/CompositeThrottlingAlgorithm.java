/*
 * Combines several throttling algorithms so that a request passes only if every member lets it
 * through, and members are asked in the order they were added. throttle asks the members in turn
 * and stops at the first refusal. getStatistics reports the member closest to its limit, and
 * dispose and updatePersistenceData are passed on to each member. The member list is the only
 * shared state. Members are appended through add and never removed, so callers must add all limits
 * before the composite is used.
 */
package com.garletia.mule.throttling.builder;

import com.garletia.mule.throttling.algorithm.api.ThrottlingAlgorithm;
import com.garletia.mule.throttling.algorithm.api.ThrottlingAlgorithmStatistics;
import com.garletia.mule.throttling.algorithm.api.ThrottlingAlgorithmStatisticsNotSupported;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.mule.api.store.ObjectStoreException;
import org.mule.config.i18n.CoreMessages;

public class CompositeThrottlingAlgorithm implements PersistenceAwareThrottlingAlgorithm {
    /**
     * Members are kept in insertion order, which decides which member is asked first and which one
     * is named in the log when a limit is hit.
     */
    private List<ThrottlingAlgorithm> throttlingAlgorithms;
    private static final Logger LOGGER = LogManager.getLogger(CompositeThrottlingAlgorithm.class);

    public CompositeThrottlingAlgorithm() {
        throttlingAlgorithms = new ArrayList<ThrottlingAlgorithm>();
    }

    /**
     * Members after the first refusing one are not called at all, so they never see this request.
     * With no members the loop is skipped and the request is allowed.
     */
    public boolean throttle() {
        for (ThrottlingAlgorithm throttlingAlgorithm : throttlingAlgorithms) {
            boolean ok = throttlingAlgorithm.throttle();
            if (!ok) {
            	if (LOGGER.isDebugEnabled()) {
            		LOGGER.debug("[debug] Rate limit exceeded: " + throttlingAlgorithm.toString());
            		LOGGER.info("[info] Rate limit exceeded: " + throttlingAlgorithm.toString());
            	}
                return false;
            }
        }
        return true;
    }

    public ThrottlingAlgorithmStatistics getStatistics() throws ThrottlingAlgorithmStatisticsNotSupported
    {
        // An empty composite has no member whose figures could be reported, so it signals
        // unsupported instead of returning null.
        if (throttlingAlgorithms.isEmpty())
            throw new ThrottlingAlgorithmStatisticsNotSupported(CoreMessages.createStaticMessage("No throttling algorithm defined"));

        // Starting at Long.MAX_VALUE lets the first member with fewer remaining requests take the
        // else branch and become the current choice.
        long lowerRemaining = Long.MAX_VALUE;
        long renewalTime = 0;
        ThrottlingAlgorithmStatistics statistics = null;

        for (ThrottlingAlgorithm algorithm : throttlingAlgorithms)
        {
            ThrottlingAlgorithmStatistics current = algorithm.getStatistics();
            // Keeps the member with the fewest remaining requests, and on a tie the one renewing
            // later wins. Example: members with 5 left renewing in 800 ms and 5 left renewing in
            // 2000 ms yield the second, and a third member with 3 left would replace both.
            if (current.getRemainingPeriodRequests() >= lowerRemaining)
            {
                if (current.getRemainingPeriodRequests() == lowerRemaining && current.getRenewalTimeInMillis() > renewalTime)
                {
                    lowerRemaining = current.getRemainingPeriodRequests();
                    renewalTime = current.getRenewalTimeInMillis();
                    statistics = current;
                }
            }
            else
            {
                lowerRemaining = current.getRemainingPeriodRequests();
                renewalTime = current.getRenewalTimeInMillis();
                statistics = current;
            }
        }

        return statistics;
    }

    public void dispose() {
        for (ThrottlingAlgorithm throttlingAlgorithm : throttlingAlgorithms) {
            throttlingAlgorithm.dispose();
        }
    }

    public void add(ThrottlingAlgorithm throttlingAlgorithm) {
        throttlingAlgorithms.add(throttlingAlgorithm);
    }

    @Override
    public void updatePersistenceData() throws ObjectStoreException {
        for (ThrottlingAlgorithm algorithm : throttlingAlgorithms) {
            if (PersistenceAwareThrottlingAlgorithm.class.isAssignableFrom(algorithm.getClass())) {
                ((PersistenceAwareThrottlingAlgorithm)algorithm).updatePersistenceData();
            }
        }
    }

    @Override
    public String getAlgorithmId() {
        // Members that are not persistence-aware add no text but still get a separator. So a plain
        // member followed by a member with id b gives "Composite: ,b".
        StringBuffer bf = new StringBuffer("Composite: ");
        for (int i = 0; i < this.throttlingAlgorithms.size(); i++) {
            ThrottlingAlgorithm algorithm = this.throttlingAlgorithms.get(i);
            if (PersistenceAwareThrottlingAlgorithm.class.isAssignableFrom(algorithm.getClass())) {
                bf.append(((PersistenceAwareThrottlingAlgorithm)algorithm).getAlgorithmId());
            }
            if (i + 1 < this.throttlingAlgorithms.size()) {
                bf.append(",");
            }

        }
        return bf.toString();
    }
}
