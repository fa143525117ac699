/*
 * Owns the two MapDB file databases behind the analytics event queues, one for regular events and
 * one for policy violations, and builds the per-destination caches on top of them. initialise must
 * run before any getter returns caches. It opens both databases, then creates a cloud pair, an
 * agent pair, or both according to the configuration, and records every cache it creates in the
 * available lists. dispose closes both databases.
 */
package com.garletia.mule.runtime.gw.analytics.cache;

import com.garletia.mule.runtime.gw.config.AnalyticsConfiguration;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.apache.commons.io.FileUtils;
import org.mapdb.DB;
import org.mapdb.DBMaker;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AnalyticsEventCacheManager {
    private static final Logger LOGGER = LoggerFactory.getLogger(AnalyticsEventCacheManager.class);
    private static final String CACHE_DATA_FILE_EXT = ".p";
    private static final String ANALYTICS_QUEUE_NAME = "events-queue";
    private static final String ANALYTICS_AGENT_QUEUE_NAME = "agent-events-queue";

    private final AnalyticsConfiguration configuration;
    private AnalyticsEventCaches cloudCaches;
    private AnalyticsEventCaches agentCaches;
    /**
     * Filled by createEventCaches, so each list holds zero, one or two caches depending on which
     * destinations are enabled; getters hand out these same lists.
     */
    private List<AnalyticsEventCache> availableRegularCaches;
    private List<AnalyticsEventCache> availableViolationsCaches;
    private AnalyticsEventCacheFactory eventCacheFactory;
    private DB regularEventsDb;
    private DB violationsEventsDb;

    public AnalyticsEventCacheManager(final AnalyticsConfiguration configuration) {
        this.configuration = configuration;
        this.availableRegularCaches = new ArrayList<>();
        this.availableViolationsCaches = new ArrayList<>();
    }

    public void initialise() {
        regularEventsDb = createDb(configuration.getAnalyticsCacheFile(), "Regular events queue");
        violationsEventsDb = createDb(configuration.getAnalyticsPolicyViolationsCacheFile(), "Violations events queue");
        // The factory needs both databases, so this order must hold before any createEventCaches
        // call.
        eventCacheFactory = new AnalyticsEventCacheFactory(regularEventsDb, violationsEventsDb);

        if (configuration.eventsToCloudEnabled()) {
            cloudCaches = createEventCaches(ANALYTICS_QUEUE_NAME);
        }

        // Cloud caches are created first because service mesh mode reuses that same pair for the
        // agent. If no analytics URI is set, agentCaches stays null here and no agent queue
        // exists, whatever eventsThroughAgentEnabled returns.
        if (configuration.isServiceMesh()) {
            agentCaches = cloudCaches;
        } else if (configuration.eventsThroughAgentEnabled()) {
            agentCaches = createEventCaches(ANALYTICS_AGENT_QUEUE_NAME);
        }
    }

    public void dispose() {
        // Null checks let dispose run before initialise, or after one that failed, without a
        // NullPointerException.
        if (regularEventsDb != null) {
            regularEventsDb.close();
        }
        if (violationsEventsDb != null) {
            violationsEventsDb.close();
        }
    }

    public Optional<AnalyticsEventCaches> getCloudCaches() {
        return Optional.ofNullable(cloudCaches);
    }

    public Optional<AnalyticsEventCaches> getAgentCaches() {
        return Optional.ofNullable(agentCaches);
    }

    public List<AnalyticsEventCache> getAvailableRegularCaches() {
        return availableRegularCaches;
    }

    public List<AnalyticsEventCache> getAvailablePolicyViolationsCache() {
        return availableViolationsCaches;
    }

    private AnalyticsEventCaches createEventCaches(final String queueName) {
        final AnalyticsEventCache regularEventCache = eventCacheFactory.createRegularEventCache(queueName,
                configuration.getCacheCapacity());
        final AnalyticsEventCache policyViolationCache = eventCacheFactory.createPolicyViolationsCache(queueName,
                configuration.getPolicyViolationsCacheCapacity(), configuration.getPolicyViolationThreshold());
        this.availableRegularCaches.add(regularEventCache);
        this.availableViolationsCaches.add(policyViolationCache);
        return new AnalyticsEventCaches(regularEventCache, policyViolationCache);
    }

    private DB createDb(final File cacheFile, final String cacheName) {
        final DB db;
        try {
            db = makeDB(cacheFile);
        } catch (Throwable throwable) {
            // retry with clean file if broken file
            LOGGER.warn("There was an error attempting to open {}. Resetting it to its factory settings. {}",
                    cacheName, throwable);
            // Both the database file and its companion data file with the .p suffix are removed
            // before the single retry. If the retry also fails, the error propagates out of
            // initialise.
            FileUtils.deleteQuietly(cacheFile);
            FileUtils.deleteQuietly(new File(cacheFile.getAbsolutePath() + CACHE_DATA_FILE_EXT));
            return makeDB(cacheFile);
        }
        return db;
    }

    private DB makeDB(final File file) {
        // Transactions are off and the files are deleted after close, so cached events do not
        // outlive dispose, which closes them (also on shutdown, when the container disposes the extension).
        return DBMaker.newFileDB(file).transactionDisable().
                mmapFileEnable().asyncWriteEnable().deleteFilesAfterClose().make();
    }
}
