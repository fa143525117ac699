/*
 * Opens two file-backed MapDB stores, one for regular analytics events and one for
 * policy-violation events, and wraps each store's queue in a size-limited circular queue. The
 * regular queue is bounded by the cache capacity. The violations queue is also partitioned by
 * policy id and given the violation threshold. Every opened DB is kept so close() can release
 * both; because of deleteFilesAfterClose, closing also removes the files.
 */
package com.garletia.mule.runtime.gw.analytics.cache;

import com.garletia.mule.runtime.gw.api.analytics.AnalyticsHttpEvent;
import com.garletia.mule.runtime.gw.config.AnalyticsConfiguration;
import com.garletia.mule.runtime.gw.queue.SizeLimitedQueueFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Queue;
import java.util.function.Function;

import org.apache.commons.io.FileUtils;
import org.mapdb.DB;
import org.mapdb.DBMaker;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AnalyticsEventCacheManager {

  private static final Logger LOGGER = LoggerFactory.getLogger(AnalyticsEventCacheManager.class);

  private static final String ANALYTICS_QUEUE_NAME = "events-queue";
  private static final String POLICY_VIOLATIONS_QUEUE_NAME = "policy-violations-queue";
  /**
   * Suffix of the companion data file that sits next to each cache file and is deleted together
   * with it on reset.
   */
  private static final String CACHE_DATA_FILE_EXT = ".p";

  private AnalyticsConfiguration configuration;

  /**
   * Every DB opened by the constructor, in creation order; close() closes each one.
   */
  private List<DB> dbs = new ArrayList<>();

  private AnalyticsEventCache regularEventsCache;
  private AnalyticsEventCache policyViolationsCache;

  /**
   * Both stores are opened here, so a failure that createDb cannot recover from propagates out of
   * the constructor.
   */
  public AnalyticsEventCacheManager(AnalyticsConfiguration configuration) {
    this.configuration = configuration;
    SizeLimitedQueueFactory factory = new SizeLimitedQueueFactory();
    this.regularEventsCache = createRegularEventCache(factory);
    this.policyViolationsCache = createPolicyViolationsCache(factory);
  }

  public AnalyticsEventCache getRegularEventsCache() {
    return this.regularEventsCache;
  }

  public AnalyticsEventCache getPolicyViolationsCache() {
    return this.policyViolationsCache;
  }

  /**
   * After this call the two caches returned by the getters sit on closed stores and their files
   * are gone.
   */
  public void close() {
    this.dbs.forEach(DB::close);
  }

  private AnalyticsEventCache createRegularEventCache(SizeLimitedQueueFactory factory) {
    DB db = createDb(configuration.getAnalyticsCacheFile(), ANALYTICS_QUEUE_NAME);
    dbs.add(db);
    Queue<AnalyticsHttpEvent> regularQueue = db.getQueue(ANALYTICS_QUEUE_NAME);
    return new AnalyticsEventCache(factory.createCircularQueue(regularQueue, configuration.getCacheCapacity()),
                                   ANALYTICS_QUEUE_NAME);
  }

  private AnalyticsEventCache createPolicyViolationsCache(SizeLimitedQueueFactory factory) {
    DB db = createDb(configuration.getAnalyticsPolicyViolationsCacheFile(), POLICY_VIOLATIONS_QUEUE_NAME);
    dbs.add(db);
    Queue<AnalyticsHttpEvent> violationsQueue = db.getQueue(ANALYTICS_QUEUE_NAME);
    // Partitions violation events by the policy id as a string, so each policy is limited
    // separately; an event without a violation makes this throw NullPointerException.
    Function<AnalyticsHttpEvent, String> partitioner = (event) -> {
      Objects.requireNonNull(event.getPolicyViolation(), "Policy violation must be present in the Analytics event for this queue");
      return event.getPolicyViolation().getPolicyId().toString();
    };
    return new AnalyticsEventCache(factory.createCircularPartitionedQueue(violationsQueue,
                                                                          configuration.getPolicyViolationsCacheCapacity(),
                                                                          configuration.getPolicyViolationThreshold(),
                                                                          partitioner),
                                   POLICY_VIOLATIONS_QUEUE_NAME);
  }

  /**
   * Any Throwable while opening triggers one reset: for a cache file named events it deletes
   * events and events.p, then opens again. A second failure is not caught and reaches the caller.
   */
  private DB createDb(File cacheFile, String cacheName) {
    DB db;
    try {
      db = makeDB(cacheFile);
    } catch (Throwable throwable) {
      // The store could not be opened: delete its files and start with an empty one
      LOGGER.warn("There was an error attempting to open {}. Resetting it to its factory settings. {}", cacheName, throwable);
      FileUtils.deleteQuietly(cacheFile);
      FileUtils.deleteQuietly(new File(cacheFile.getAbsolutePath() + CACHE_DATA_FILE_EXT));
      db = makeDB(cacheFile);
    }
    return db;
  }

  /**
   * Transactions are disabled, the file is memory-mapped and writes are asynchronous; the files
   * are deleted when the DB is closed, so cached events do not outlive close().
   */
  private DB makeDB(File file) {
    return DBMaker.newFileDB(file)
        .transactionDisable()
        .mmapFileEnable()
        .asyncWriteEnable()
        .deleteFilesAfterClose()
        .make();
  }
}
