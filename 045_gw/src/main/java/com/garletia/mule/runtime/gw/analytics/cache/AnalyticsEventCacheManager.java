/*
 * Opens two MapDB file databases, one for regular events and one for policy violations, and builds
 * pairs of event caches from them according to the configuration flags. Cloud caches use one queue
 * name. Agent caches either share the cloud pair or get a separate pair under another queue name.
 * Every pair built is also appended to the available lists. initialise must run before the getters
 * return anything, and dispose closes both databases.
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
     * Each createEventCaches call adds one entry: one entry when only cloud caches are built or
     * the agent shares them, two when the agent uses its own queue.
     */
    private List<AnalyticsEventCache> availableRegularCaches;
    private List<AnalyticsEventCache> availableViolationsCaches;
    private AnalyticsEventCacheFactory eventCacheFactory;
    private DB regularEventsDb;
    private DB violationsEventsDb;

    public AnalyticsEventCacheManager(AnalyticsConfiguration configuration) {
        this.configuration = configuration;
        availableRegularCaches = new ArrayList<>();
        availableViolationsCaches = new ArrayList<>();
    }

    public void initialise() {
        // Both databases must be open before the factory is built, because the factory receives
        // them both.
        regularEventsDb = createDb(configuration.getAnalyticsCacheFile(), "Regular events queue");
        violationsEventsDb = createDb(configuration.getAnalyticsPolicyViolationsCacheFile(), "Violations events queue");
        eventCacheFactory = new AnalyticsEventCacheFactory(regularEventsDb, violationsEventsDb);

        if (configuration.eventsToCloudEnabled()) {
            cloudCaches = createEventCaches(ANALYTICS_QUEUE_NAME);
        }
        // This branch is checked before eventsThroughAgent. When events come from the agent,
        // agentCaches is the cloud pair itself, or null if cloud delivery is off.
        if (configuration.eventsFromAgentEnabled()) {
            agentCaches = cloudCaches;
        } else if (configuration.eventsThroughAgentEnabled()) {
            agentCaches = createEventCaches(ANALYTICS_AGENT_QUEUE_NAME);
        }
    }

    public void dispose() {
        if (regularEventsDb != null) {
            regularEventsDb.close();
        }
        if (violationsEventsDb != null) {
            violationsEventsDb.close();
        }
    }

    public Optional<AnalyticsEventCaches> getCloudCaches() {
        // Empty when eventsToCloud is off; the core extension then skips creating pollers.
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

    private AnalyticsEventCaches createEventCaches(String queueName) {
        // Both caches of a pair share queueName; the violations cache also gets its own capacity
        // and a threshold.
        final AnalyticsEventCache regularEventCache = eventCacheFactory.createRegularEventCache(queueName,
                                                                                                configuration
                                                                                                        .getCacheCapacity());
        final AnalyticsEventCache policyViolationCache = eventCacheFactory
                .createPolicyViolationsCache(queueName,
                                             configuration.getPolicyViolationsCacheCapacity(),
                                             configuration.getPolicyViolationThreshold());
        availableRegularCaches.add(regularEventCache);
        availableViolationsCaches.add(policyViolationCache);
        return new AnalyticsEventCaches(regularEventCache, policyViolationCache);
    }

    private DB createDb(File cacheFile, String cacheName) {
        DB db;
        // Any Throwable triggers one reset: the cache file and its companion file (the same path
        // plus CACHE_DATA_FILE_EXT) are deleted, which loses queued events, and the database is
        // reopened. A second failure propagates to the caller of initialise.
        try {
            db = makeDB(cacheFile);
        } catch (Throwable throwable) {
            //something went wrong opening the db, delete and try again
            LOGGER.warn("There was an error attempting to open {}. Resetting it to its factory settings. {}", cacheName, throwable);
            FileUtils.deleteQuietly(cacheFile);
            FileUtils.deleteQuietly(new File(cacheFile.getAbsolutePath() + CACHE_DATA_FILE_EXT));
            db = makeDB(cacheFile);
        }
        return db;
    }

    private DB makeDB(File file) {
        // Transactions are off and writes are asynchronous through a memory-mapped file. The
        // database closes at JVM shutdown and its files are deleted after close, so events do not
        // survive dispose.
        return DBMaker.newFileDB(file)
                .transactionDisable()
                .mmapFileEnable()
                .asyncWriteEnable()
                .closeOnJvmShutdown()
                .deleteFilesAfterClose()
                .make();
    }
}
