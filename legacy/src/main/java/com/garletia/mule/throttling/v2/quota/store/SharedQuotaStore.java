/*
 * Keeps cluster-wide throttling state in a shared Memory, filed per algorithm under keys made of
 * the algorithm id plus a suffix. That state is the member map, the current time frame, the quota
 * still available and the maximum requests per period. identify registers a node, and the first
 * node to register seeds the frame, quota and maximum. quota hands out pieces of the remaining
 * quota and refills it to the maximum once the frame has finished. Local maps cache values per
 * algorithm id. membersCount and contains read only that cache, so identify or quota must have run
 * for the algorithm first. Shared writes run inside Atomically under a CLUSTER_UPDATE or
 * QUOTA_UPDATE key.
 */
package com.garletia.mule.throttling.v2.quota.store;

import com.garletia.mule.throttling.v2.api.TimeFrame;
import com.garletia.mule.throttling.v2.identity.Algorithm;
import com.garletia.mule.throttling.v2.identity.Identity;
import com.garletia.mule.throttling.v2.memory.Atomically;
import com.garletia.mule.throttling.v2.memory.Memory;
import com.garletia.mule.throttling.v2.memory.access.key.Key;
import com.garletia.mule.throttling.v2.memory.access.key.MapKey;
import com.garletia.mule.throttling.v2.time.clock.Clock;
import com.garletia.mule.throttling.v2.time.clock.SharedClock;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.joda.time.DateTime;

public class SharedQuotaStore {

    private static final Logger LOGGER = LogManager.getLogger(SharedQuotaStore.class);

    public static final String AVAILABLE_QUOTA = "AVAILABLE_QUOTA";
    public static final String MEMBERS = "MEMBERS";
    public static final String CLUSTER_UPDATE = "CLUSTER_UPDATE";
    public static final String QUOTA_UPDATE = "QUOTA_UPDATE";
    public static final String TIME_FRAME = "TIME_FRAME";
    public static final String MAX_REQUESTS = "MAX_REQUESTS";

    protected final SharedClock sharedClock;
    protected final Memory memory;
    /**
     * These caches belong to this instance only and are keyed by algorithmId. They change only
     * through the methods that refresh them below.
     */
    protected Map<String, Long> maxRequestsCache;
    protected Map<String, Long> availableQuotaCache;
    protected Map<String, Map<String, TimeFrame>> membersCache;

    public SharedQuotaStore(Memory internalMemory, SharedClock sharedClock) {
        this.memory = internalMemory;
        this.maxRequestsCache = new HashMap<>();
        this.availableQuotaCache = new HashMap<>();
        this.membersCache = new HashMap<>();
        this.sharedClock = sharedClock;
    }

    public long maxRequestsPerPeriod(final Algorithm algorithm) {
        // Reads the shared maximum once per algorithm id and keeps it. A MAX_REQUESTS value
        // written later is not seen by this instance.
        if (!maxRequestsCache.containsKey(algorithm.algorithmId())) {
            final long maxRequests = (Long) memory.get(key(algorithm, MAX_REQUESTS));
            maxRequestsCache.put(algorithm.algorithmId(), maxRequests);
        }
        return maxRequestsCache.get(algorithm.algorithmId());
    }

    public long cachedAvailableQuota(Algorithm cluster) {
        // Loads from shared memory only on the first call for this id. After that it returns
        // whatever quota() or availableQuota last cached.
        if (!availableQuotaCache.containsKey(cluster.algorithmId())) {
            updateAvailableQuotaCache(cluster);
        }

        return availableQuotaCache.get(cluster.algorithmId());
    }

    public long availableQuota(Identity cluster) {
        // Always re-reads shared memory first, so the returned value is current rather than
        // cached.
        updateAvailableQuotaCache(cluster);
        return cachedAvailableQuota(cluster);
    }

    public long quota(final Algorithm algorithm, final long requestedQuota) {
        // The read, check and write of the frame and the available quota happen under one lock, so
        // two nodes cannot both take the same remaining quota.
        return Atomically.atomically(memory, key(algorithm, QUOTA_UPDATE), new Callable<Long>() {
            @Override
            public Long call() throws Exception {
                TimeFrame currentFrame = (TimeFrame) memory.get(key(algorithm, TIME_FRAME));
                // When the stored frame has ended, it is advanced once and the available quota is
                // reset to the cached maximum before the request is served.
                if (currentFrame.hasFinished()) {
                    memory.put(key(algorithm, TIME_FRAME), currentFrame.next());
                    memory.put(key(algorithm, AVAILABLE_QUOTA), maxRequestsPerPeriod(algorithm));
                }

                long clusterAvailableQuota = (Long) memory.get(key(algorithm, AVAILABLE_QUOTA));

                long updatedClusterAvailableQuota;
                long givenQuota;
                // With 10 available, a request for 4 gives 4 and leaves 6. A request for 15 gives
                // 10 and leaves 0. With 0 available, every request gets 0.
                if (clusterAvailableQuota > 0) {
                    updatedClusterAvailableQuota = clusterAvailableQuota - requestedQuota;
                    givenQuota = requestedQuota;

                    if (updatedClusterAvailableQuota < 0) {
                        updatedClusterAvailableQuota = 0;
                        givenQuota = clusterAvailableQuota;
                    }

                } else {
                    updatedClusterAvailableQuota = 0;
                    givenQuota = 0;
                }

                memory.put(key(algorithm, AVAILABLE_QUOTA), updatedClusterAvailableQuota);
                // Refreshes both local caches inside the lock, so membersCount sees members that
                // joined since the last call.
                updateAvailableQuotaCache(algorithm, updatedClusterAvailableQuota);
                updateMembersCache(algorithm);
                LOGGER.debug("{} - Shared quota requested - previous available: {} - updated available: {}", algorithm, clusterAvailableQuota, updatedClusterAvailableQuota);
                return givenQuota;
            }

        });
    }

    public long membersCount(final Algorithm algorithm) {
        // Reads the cache filled by identify or quota, not shared memory.
        return membersCache(algorithm).size();
    }

    public void identify(final Identity algorithm, final long availableQuota, final long maxRequestsPerPeriod, final TimeFrame timeFrame) {
        Atomically.atomically(memory, key(algorithm, CLUSTER_UPDATE), new Runnable() {
            @Override
            public void run() {
                final Map<String, TimeFrame> members = members(algorithm);
                // Measured before this node is added, so only the first node to register seeds the
                // frame, the quota and the maximum. The values passed by later nodes are ignored.
                final boolean isFirstNode = members.size() == 0;

                // A node that identifies again keeps the time frame it first registered with, and
                // the member map is not rewritten.
                if (!members.containsKey(algorithm.nodeId())) {
                    members.put(algorithm.nodeId(), timeFrame);
                    memory.put(key(algorithm, MEMBERS), (Serializable) members);
                }

                if (isFirstNode) {
                    memory.put(key(algorithm, TIME_FRAME), timeFrame);
                    memory.put(key(algorithm, AVAILABLE_QUOTA), availableQuota);
                    memory.put(key(algorithm, MAX_REQUESTS), maxRequestsPerPeriod);
                }

                // Runs on every call, including repeat identifications of the same node.
                sharedClock.identified(algorithm);

                updateMembersCache(algorithm);

                LOGGER.debug("Algorithm {} has been identified to shared memory", algorithm);
            }
        });
    }

    public boolean contains(Identity algorithm) {
        return membersCache(algorithm).containsKey(algorithm.nodeId());
    }

    public DateTime startTime(Algorithm algorithm, DateTime orDefault) {
        TimeFrame currentFrame = (TimeFrame) memory.get(key(algorithm, TIME_FRAME));
        // With no frame stored yet for this algorithm, the caller's default is returned.
        return currentFrame != null ? currentFrame.startTime() : orDefault;
    }

    public Clock clock() {
        return sharedClock.clock();
    }

    private void updateAvailableQuotaCache(Algorithm cluster) {
        long availableQuota = (Long) memory.get(key(cluster, AVAILABLE_QUOTA));
        updateAvailableQuotaCache(cluster, availableQuota);
    }

    private void updateAvailableQuotaCache(Algorithm cluster, long availableQuota) {
        availableQuotaCache.put(cluster.algorithmId(), availableQuota);
    }

    protected boolean isZero(long number) {
        return number == 0;
    }

    private void updateMembersCache(Algorithm algorithm) {
        Map<String, TimeFrame> members = members(algorithm);
        membersCache.put(algorithm.algorithmId(), members);
    }

    protected Map<String, TimeFrame> membersCache(Algorithm algorithm) {
        return membersCache.get(algorithm.algorithmId());
    }

    private Map<String, TimeFrame> members(Algorithm algorithm) {
        Map<String, TimeFrame> members = (Map<String, TimeFrame>) memory.get(key(algorithm, MEMBERS));
        if (members == null) {
            // A missing map yields a new empty one, which is only stored if identify adds a member
            // to it.
            members = new HashMap<>();
        }
        return members;
    }

    public static Key key(Algorithm algorithm, String keySuffix) {
        // Every shared value for an algorithm is stored under its algorithmId paired with one of
        // the suffix constants above.
        return new MapKey(algorithm.algorithmId(), keySuffix);
    }

    /**
     * Runs under the CLUSTER_UPDATE lock, as identify does, and the local members cache is left
     * unchanged.
     */
    public void dispose(Identity algorithm) {
        Atomically.atomically(memory, key(algorithm, CLUSTER_UPDATE), new Runnable() {
            @Override
            public void run() {
                // Unlike members(), there is no empty-map fallback here, so the map must already
                // have been stored by an earlier identify.
                Map<String, TimeFrame> members = (Map<String, TimeFrame>) memory.get(key(algorithm, MEMBERS));
                members.remove(algorithm.nodeId());
                memory.put(key(algorithm, MEMBERS), (Serializable) members);
            }
        });
    }
}
