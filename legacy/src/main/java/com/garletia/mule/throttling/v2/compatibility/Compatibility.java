/*
 * Builds a fixed-time-frame throttling algorithm for one identifier, period and request quota. It
 * picks one of four implementations from what it finds at call time. A Hazelcast manager in the
 * Mule registry selects a cluster algorithm, with a client-mode variant when the manager reports
 * client mode. Without a manager, the persistence setting decides between a persistent and an
 * in-memory algorithm. A JVM system property acts as the on/off switch: isEnabled reads it and
 * status writes it.
 */
package com.garletia.mule.throttling.v2.compatibility;

import com.garletia.mule.cluster.hazelcast.HazelcastManager;
import com.garletia.mule.throttling.algorithm.api.ThrottlingAlgorithm;
import com.garletia.mule.throttling.builder.MillisPeriod;
import com.garletia.mule.throttling.builder.PersistentRequestPerFixedTimeFrameThrottlingAlgorithm;
import com.garletia.mule.throttling.builder.RegularTimeFrame;
import com.garletia.mule.throttling.builder.RequestPerFixedTimeFrameThrottlingAlgorithm;
import com.garletia.mule.throttling.builder.cluster.FixedTimeFrameClientModeQuotaDistributionThrottlingAlgorithm;
import com.garletia.mule.throttling.builder.cluster.FixedTimeFrameQuotaDistributionThrottlingAlgorithm;
import com.garletia.mule.throttling.v2.api.PersistenceConfiguration;
import com.garletia.mule.throttling.v2.executor.HazelcastExecutorService;

import org.apache.commons.lang.StringUtils;
import org.joda.time.DateTime;
import org.mule.api.MuleContext;

/**
 * Builds throttling algorithms named in the compatibility format.
 */
public class Compatibility
{

    public final static String HAZELCAST_THROTTLING_ALGORITHM_PREFIX = "gw-throttling-algorithm-";

    /**
     * System property acting as a feature flag for this compatibility.
     *
     * true enables this compatibility.
     */
    private final static String THROTTLING_COMPATIBILITY_ENABLED = "throttling.compatibility_enabled";
    public final static String ENABLED = "true";
    public final static String DISABLED = "false";

    private final MuleContext muleContext;

    public Compatibility(MuleContext muleContext)
    {
        this.muleContext = muleContext;
    }

    public ThrottlingAlgorithm algorithm(String algorithmUniqueIdentifier, MillisPeriod period,
                                         long maximumRequestsPerPeriod, DateTime renewalDate)
    {
        // The name joins the prefix, the Mule configuration id, the identifier, the quota and the
        // period in millis. For example, id "app", identifier "api" and 100 requests per 60000 ms
        // give "gw-throttling-algorithm-app-api-100-60000". Changing the quota or the period
        // therefore yields a different name and so a separate algorithm state.
        String uniqueName = HAZELCAST_THROTTLING_ALGORITHM_PREFIX + muleContext.getConfiguration().getId() + "-" + algorithmUniqueIdentifier + "-" + maximumRequestsPerPeriod + "-" + period.getDurationTimeInMillis();
        RegularTimeFrame timeFrame = new RegularTimeFrame(renewalDate, period);

        // A null result means no cluster manager is registered, so the code falls through to the
        // local choices below.
        HazelcastManager hazelcastManager = (HazelcastManager) muleContext.getRegistry().get("_muleHazelcastManager");

        if (hazelcastManager != null)
        {
            return getCompatibilityAlgorithm(maximumRequestsPerPeriod, uniqueName, timeFrame, hazelcastManager);
        }
        if(PersistenceConfiguration.shouldPersist()) {
            return new PersistentRequestPerFixedTimeFrameThrottlingAlgorithm(timeFrame, maximumRequestsPerPeriod, muleContext, uniqueName);
        }
        return new RequestPerFixedTimeFrameThrottlingAlgorithm(timeFrame, maximumRequestsPerPeriod);
    }

    private ThrottlingAlgorithm getCompatibilityAlgorithm(long maximumRequestsPerPeriod, String uniqueName, RegularTimeFrame timeFrame, HazelcastManager hazelcastManager) {
        // Only client mode receives the executor wrapper below; the member-mode algorithm gets the
        // manager alone.
        if (hazelcastManager.isClientModeEnabled())
        {
            return FixedTimeFrameClientModeQuotaDistributionThrottlingAlgorithm.createDistributedClientModeAlgorithm(uniqueName,
                    muleContext.getConfiguration().getId(),
                    timeFrame,
                    maximumRequestsPerPeriod,
                    hazelcastManager,
            		new HazelcastExecutorService(hazelcastManager));
        }

        return FixedTimeFrameQuotaDistributionThrottlingAlgorithm.createDistributedAlgorithm(uniqueName,
                muleContext.getConfiguration().getId(),
                timeFrame,
                maximumRequestsPerPeriod,
                hazelcastManager);
    }


    public static boolean isEnabled()
    {
        String defaultStatus = DISABLED;
        // trimToNull turns a blank value into null, and Boolean.valueOf(null) is false. Only
        // "true" in any letter case, after trimming, enables the feature, and an unset property
        // reads as "false".
        return Boolean.valueOf(StringUtils.trimToNull(System.getProperty(THROTTLING_COMPATIBILITY_ENABLED, defaultStatus)));
    }

    public static void status(String compatibilityStatus)
    {
        // The property is JVM-wide, so this changes what every later isEnabled call returns. Any
        // value other than "true" in any case disables it.
        System.setProperty(THROTTLING_COMPATIBILITY_ENABLED, compatibilityStatus);
    }
}
