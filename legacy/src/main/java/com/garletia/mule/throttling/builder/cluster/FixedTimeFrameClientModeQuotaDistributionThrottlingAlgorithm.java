/*
 * Throttles requests on each cluster node against one quota shared by the whole cluster for each
 * time frame. The cluster-wide amount lives in a Hazelcast map under quotaManagerMapKey.
 * throttle() spends permits from a local counter, and when that counter runs low or out it submits
 * a FixedTimeFrameAlgorithmRemoteGetQuotaCallable to take another chunk from the map. The node
 * holding a cluster lock refills the map at each frame boundary and publishes on a topic, and each
 * listening instance then clears totalQuotaIsEmpty. The constructor is private, so instances come
 * from createDistributedClientModeAlgorithm, one per algorithm id per member.
 */
package com.garletia.mule.throttling.builder.cluster;

import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.core.ILock;
import com.hazelcast.core.IMap;
import com.hazelcast.core.Message;
import com.hazelcast.core.MessageListener;
import com.garletia.mule.cluster.hazelcast.HazelcastManager;
import com.garletia.mule.throttling.algorithm.AlgorithmStatisticsBuilder;
import com.garletia.mule.throttling.algorithm.api.ThrottlingAlgorithm;
import com.garletia.mule.throttling.algorithm.api.ThrottlingAlgorithmStatistics;
import com.garletia.mule.throttling.builder.TimeFrame;
import com.garletia.mule.throttling.memory.hazelcast.callbacks.FixedTimeFrameAlgorithmRemoteGetQuotaCallable;
import com.garletia.mule.throttling.v2.executor.HazelcastExecutorService;

import java.io.Serializable;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import org.mule.api.MuleContext;
import org.mule.api.MuleRuntimeException;
import org.mule.api.registry.RegistrationException;
import org.mule.util.Preconditions;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This algorithm is similar to FixedTimeFrame one, but asks the QuotaManager node for quota in chunks:
 * <ul>
 *  <li>The amount of quota to request is a tenth of the total quota divided by the cluster size, at least one.</li>
 *  <li>When less than half of that amount is left locally, more quota is asked asynchronously.</li>
 *  <li>When no local quota is left, quota is asked synchronously before throttling.</li>
 * </ul>
 * One node of the cluster resets the available quota at the start of every time frame and notifies the other
 * nodes through a topic.
 */
public class FixedTimeFrameClientModeQuotaDistributionThrottlingAlgorithm implements ThrottlingAlgorithm, Serializable, MessageListener
{
    private static final Logger logger = LoggerFactory.getLogger(FixedTimeFrameClientModeQuotaDistributionThrottlingAlgorithm.class);

    public static final String QUOTA_MANAGER_NODE_ID = "quotaManagerNodeId";
    public static final String QUOTA_MANAGER_MAP_KEY_SUFFIX = "-quota-manager-map-key";

    /**
     * Key in the shared map for the time the first reset scheduler started; later schedulers use
     * it to align with the same frame boundaries.
     */
    public static final String RESET_QUOTA_INITIAL_TIME = "RESET_QUOTA_INITIAL_TIME";
    /**
     * Not Serializable
     */
    private final transient HazelcastInstance localNodeHazelcastInstance;
    private final String id;
    private final String quotaManagerMapKey;
    private final String algorithmId;
    private ScheduledFuture quotaUpdateScheduledTask;
    private final ScheduledExecutorService schedulingService;
    private final TimeFrame timeFrame;
    /**
     * Permits this node can grant without contacting the cluster. doInternalThrottling decrements
     * it, and granted chunks increase it.
     */
    private AtomicLong localAvailableQuota = new AtomicLong();
    private long maximumRequestsPerPeriod;
    /**
     * Set when a fetch returned nothing and cleared by each time frame message. While it is set,
     * throttle() rejects requests once the local permits are gone.
     */
    private boolean totalQuotaIsEmpty;
    private AtomicBoolean isAsyncAskingForQuota = new AtomicBoolean(false);
    private HazelcastManager hazelcastManager;
    private Thread registerQuotaResetTask;
    private HazelcastExecutorService executorService;

    /**
     * Returns the instance stored in the Hazelcast user context under algorithmId, creating and
     * storing it under the class lock if it is absent, so concurrent callers on one member share
     * one instance. The Mule context must already be in the user context under contextId, or
     * checkState throws. The shared scheduler manager is created and registered on first use, and
     * a registration failure is rethrown as MuleRuntimeException.
     */
    public static FixedTimeFrameClientModeQuotaDistributionThrottlingAlgorithm createDistributedClientModeAlgorithm(String algorithmId, String contextId, TimeFrame timeFrame, long maximumRequestsPerPeriod, HazelcastManager hzManager, HazelcastExecutorService executorService)
    {
        HazelcastInstance hazelcastInstance = hzManager.getHazelcastInstance();
        FixedTimeFrameClientModeQuotaDistributionThrottlingAlgorithm algorithm;

        synchronized (FixedTimeFrameClientModeQuotaDistributionThrottlingAlgorithm.class)
        {
            algorithm = (FixedTimeFrameClientModeQuotaDistributionThrottlingAlgorithm) hzManager.getHazelcastInstance().getUserContext().get(algorithmId);
            if (algorithm == null)
            {
                MuleContext muleContext = (MuleContext) hazelcastInstance.getUserContext().get(contextId);
                Preconditions.checkState(muleContext != null, "There's no context with id " + contextId + " in the hazelcast user context");

                DistributedFixedTimeFrameThrottlingAlgorithmManager algorithmManager = (DistributedFixedTimeFrameThrottlingAlgorithmManager) muleContext.getRegistry().get(DistributedFixedTimeFrameThrottlingAlgorithmManager.REGISTRY_KEY);
                if (algorithmManager == null)
                {
                    algorithmManager = new DistributedFixedTimeFrameThrottlingAlgorithmManager(muleContext);
                    try
                    {
                        muleContext.getRegistry().registerObject(DistributedFixedTimeFrameThrottlingAlgorithmManager.REGISTRY_KEY, algorithmManager);
                    } catch (RegistrationException e)
                    {
                        throw new MuleRuntimeException(e);
                    }
                }

                algorithm = new FixedTimeFrameClientModeQuotaDistributionThrottlingAlgorithm(algorithmId, hzManager, timeFrame, maximumRequestsPerPeriod, algorithmManager.getSchedulingService(), executorService);
                hazelcastInstance.getUserContext().put(algorithmId, algorithm);
            }
        }
        return algorithm;
    }

    /**
     * Topic name scoped by cluster id and algorithm id. The reset task publishes on it, and every
     * instance of this algorithm listens to it.
     */
    private static String getAlgorithmRestTimeFrameTopic(String clusterId, String algorithmId)
    {
        return clusterId + "_" + algorithmId + "rest-time-frame";
    }

    /**
     * Name of the cluster lock whose holder schedules the quota resets for this algorithm.
     */
    private static String getResetQuotaLockName(String clusterId, String algorithmId)
    {
        return clusterId + "_" + algorithmId + "-reset-quota";
    }

    private FixedTimeFrameClientModeQuotaDistributionThrottlingAlgorithm(String algorithmId, HazelcastManager hzManager, TimeFrame timeFrame, long maximumRequestsPerPeriod, ScheduledExecutorService schedulingService, HazelcastExecutorService executorService)
    {
        this.executorService = executorService;
        this.id = algorithmId;
        // Map key shared by all nodes of the cluster for this algorithm; the map holds the
        // available quota and the first reset time.
        this.quotaManagerMapKey = hzManager.getClusterId() + "_" + algorithmId + QUOTA_MANAGER_MAP_KEY_SUFFIX;
        this.maximumRequestsPerPeriod = maximumRequestsPerPeriod;
        this.hazelcastManager = hzManager;
        this.schedulingService = schedulingService;
        this.localNodeHazelcastInstance = hzManager.getHazelcastInstance();

        this.timeFrame = timeFrame;

        this.algorithmId = algorithmId;
        // Both steps run in the constructor, so an instance competes for the reset role and
        // listens for new time frames as soon as it is built. localAvailableQuota starts at zero,
        // so the first throttle() fetches quota synchronously.
        scheduleResetAvailableQuotaTask(schedulingService, hzManager.getClusterId(), algorithmId, timeFrame);
        localNodeHazelcastInstance.getTopic(getAlgorithmRestTimeFrameTopic(hzManager.getClusterId(), algorithmId)).addMessageListener(this);
    }

    private void scheduleResetAvailableQuotaTask(final ScheduledExecutorService schedulingService, final String clusterId, final String algorithmId, final TimeFrame timeFrame)
    {
        // Acquiring the lock blocks until this node wins the reset role, so it runs on its own
        // thread rather than in the constructor. The loop retries after any failure except an
        // interrupt, which ends it.
        registerQuotaResetTask = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                boolean schedulerRegistered = false;
                while (!schedulerRegistered)
                {
                    // The node holding this cluster lock is the one that resets the quota every time frame
                    ILock lock = localNodeHazelcastInstance.getLock(getResetQuotaLockName(clusterId, algorithmId));
                    try
                    {
                        // The lock is held until this algorithm is disposed, so only one node at a
                        // time schedules resets, and another takes over when it is released or it leaves.
                        lock.lockInterruptibly();

                        // A zero delay applies only to the first scheduler in the cluster, which
                        // records its start time below so that later lock holders keep the same
                        // boundaries.
                        int initialDelay = 0;

                        if (localNodeHazelcastInstance.<String, Long>getMap(quotaManagerMapKey).containsKey(RESET_QUOTA_INITIAL_TIME))
                        {
                            long initialResetQuotaExecutionTime = localNodeHazelcastInstance.<String, Long>getMap(quotaManagerMapKey).get(RESET_QUOTA_INITIAL_TIME);
                            long timeElapsedAfterFirstExecution = System.currentTimeMillis() - initialResetQuotaExecutionTime;

                            // Aligns a takeover with the first scheduler's boundaries. With a 1000
                            // ms frame and 2500 ms elapsed since the recorded start, 2500 % 1000 =
                            // 500, so the first reset runs after 500 ms. When the elapsed time is
                            // an exact multiple of the frame, the delay is a whole frame.
                            initialDelay = (int) (timeFrame.getTimeFrameInMillis() - timeElapsedAfterFirstExecution % timeFrame.getTimeFrameInMillis());
                        }
                        else
                        {
                            localNodeHazelcastInstance.<String, Long>getMap(quotaManagerMapKey).put(RESET_QUOTA_INITIAL_TIME, System.currentTimeMillis());
                        }

                        quotaUpdateScheduledTask = schedulingService.scheduleAtFixedRate(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                // The shared map is refilled before the message is published, so
                                // nodes that clear their empty flag on the message find quota when
                                // they ask again.
                                resetAvailableQuota();
                                if (logger.isDebugEnabled())
                                {
                                    logger.debug("Sending window renewal for algorithm id " + algorithmId);
                                }
                                localNodeHazelcastInstance.getTopic(getAlgorithmRestTimeFrameTopic(hazelcastManager.getClusterId(), algorithmId)).publish(new String());
                            }
                        }, initialDelay, timeFrame.getTimeFrameInMillis(), TimeUnit.MILLISECONDS);

                        schedulerRegistered = true;
                    }
                    catch (InterruptedException e)
                    {
                        logger.info("Thread interrupted - shutdown of reset quota scheduler");
                        return;
                    }
                    catch (Exception e)
                    {
                        logger.warn(e.getMessage());
                        if (logger.isDebugEnabled())
                        {
                            logger.debug(e.getMessage(), e);
                        }
                    }
                }
            }
        });
        registerQuotaResetTask.start();
    }

    /**
     * Sets the shared "availableQuotaId" entry back to the maximum, creating it on the first
     * reset. The AtomicLong is written back with put so that the map entry holds the new amount.
     */
    void resetAvailableQuota()
    {
        IMap<String, AtomicLong> quotaManagerMap = localNodeHazelcastInstance.getMap(quotaManagerMapKey);
        String lockKey = id + "get-quota";
        //the same cluster wide lock as the quota request, so a quota request cannot overwrite the refill
        quotaManagerMap.lock(lockKey);
        try
        {
            AtomicLong availableQuota = quotaManagerMap.get("availableQuotaId");
            if (availableQuota != null)
            {
                availableQuota.set(maximumRequestsPerPeriod);
            } else
            {
                availableQuota = new AtomicLong(maximumRequestsPerPeriod);
            }
            quotaManagerMap.put("availableQuotaId", availableQuota);
        } finally
        {
            quotaManagerMap.unlock(lockKey);
        }
    }

    /**
     * Blocks until the remote callable returns the granted amount. A positive grant is added to
     * the local counter, while zero or less marks the cluster quota as spent until the next time
     * frame message. Any failure, including an interrupt, is rethrown as RuntimeException to the
     * caller of throttle() or to the async task.
     */
    private void updateCompleteQuota()
    {
        Future<Long> remoteCallFuture = executorService.submit(getQuotaRemoteCallable());
        try
        {
            Long availableQuotaToAdd = remoteCallFuture.get();
            if (logger.isDebugEnabled())
            {
                logger.debug(" - Current quota : " + localAvailableQuota.get());
                logger.debug(" - Receiving quota : " + availableQuotaToAdd);
            }
            if (availableQuotaToAdd > 0)
            {
                localAvailableQuota.addAndGet(availableQuotaToAdd);
            } else
            {
                totalQuotaIsEmpty = true;
            }
        } catch (Exception e)
        {
            throw new RuntimeException(e);
        }
    }

    private FixedTimeFrameAlgorithmRemoteGetQuotaCallable getQuotaRemoteCallable()
    {
        long quotaToAsk = completeQuotaSize();
        if (logger.isDebugEnabled())
        {
            logger.debug(" Asking for quota: " + quotaToAsk);
        }
        return new FixedTimeFrameAlgorithmRemoteGetQuotaCallable(id, id + "get-quota", quotaManagerMapKey, quotaToAsk);
    }

    /**
     * Calculates the amount of quota asked in each request: a tenth of this node's share of the maximum, at least one.
     *
     * @return the quota to ask for
     */
    private long completeQuotaSize()
    {
        // The division by cluster size is integer division and happens before the tenth is
        // applied. For example, 1000 permits on 3 members gives 1000 / 3 = 333, then 333 * 0.1 =
        // 33.3, truncated to 33. With 5 permits on 2 members, 5 / 2 = 2, 2 * 0.1 = 0.2, truncated
        // to 0 and raised to 1 below.
        long quota = (long) ((maximumRequestsPerPeriod / (localNodeHazelcastInstance.getCluster().getMembers().size()) * 0.1));
        if (quota < 1)
            quota = 1;
        return quota;
    }

    /**
     * Takes a local permit first. Only when none is left and the cluster quota is not known to be
     * spent does it fetch a chunk synchronously and try once more.
     */
    @Override
    public boolean throttle()
    {
        if (!doInternalThrottling())
        {
            if (!totalQuotaIsEmpty)
            {
                synchronized (this)
                {
                    // Checked again under the lock, so threads queued behind a fetch do not each
                    // fetch another chunk once the first fetch has refilled the counter.
                    if (!totalQuotaIsEmpty && localAvailableQuota.get() == 0)
                    {
                        updateCompleteQuota();
                    }
                }
                return doInternalThrottling();
            } else
                return false;
        }
        return true;
    }

    /**
     * Spends one local permit with a compare-and-set loop, returning false without any change when
     * the counter is below 1. After a successful spend, if less than half a chunk is left, one
     * asynchronous refill is started. With a chunk of 33 the threshold is 33 / 2 = 16, so the
     * spend that leaves 15 triggers the refill.
     */
    public boolean doInternalThrottling()
    {
        boolean result = false;
        long currentQuota;
        long newQuota;
        do
        {
            currentQuota = localAvailableQuota.get();
            if (currentQuota < 1)
                return result;
            newQuota = (currentQuota - 1);
        }
        while (!localAvailableQuota.compareAndSet(currentQuota, newQuota));

        if (!totalQuotaIsEmpty && newQuota < (completeQuotaSize() / 2))
        {
            if (!isAsyncAskingForQuota.get())
            {
                // The compare-and-set lets only one thread start the refill; the runnable clears
                // the flag after its fetch.
                if (isAsyncAskingForQuota.compareAndSet(false, true))
                {
                    this.schedulingService.execute(getUpdateQuotaRunnable());
                }
            }
        }
        return true;
    }

    @Override
    public ThrottlingAlgorithmStatistics getStatistics()
    {
        long requestCount = 0;
        long timeUntilRequestAreAvailable = 0;
        // Requests done and waiting time are not tracked across the cluster
        return new AlgorithmStatisticsBuilder().setMaximumRequestAllowed(this.maximumRequestsPerPeriod)
                .setPeriodRequestDone(requestCount)
                .setTimeUntilNewRequestAreAllowed(timeUntilRequestAreAvailable)
                .build();
    }

    @Override
    public void dispose()
    {
        // The last member clears the shared map, dropping both the quota and the recorded first
        // reset time, so the next start begins fresh.
        if (localNodeHazelcastInstance.getCluster().getMembers().size() <= 1)
        {
            localNodeHazelcastInstance.<String, AtomicLong>getMap(quotaManagerMapKey).clear();
        }
        // Removing the user context entry lets createDistributedClientModeAlgorithm build a new
        // instance for this id afterwards.
        localNodeHazelcastInstance.getUserContext().remove(id);
        if (quotaUpdateScheduledTask != null)
        {
            quotaUpdateScheduledTask.cancel(true);
            // Only a node that scheduled resets gets here. Releasing the lock lets a node waiting
            // on another member take over the resets.
            localNodeHazelcastInstance.getLock(getResetQuotaLockName(hazelcastManager.getClusterId(), algorithmId)).forceUnlock();
        }

        // Stops a registration thread that is still waiting for the lock.
        registerQuotaResetTask.interrupt();
    }

    public Runnable getUpdateQuotaRunnable()
    {
        return new Runnable()
        {
            @Override
            public void run()
            {
                updateCompleteQuota();
                isAsyncAskingForQuota.set(false);
            }
        };
    }

    /**
     * Runs for each message on the time frame topic. It only re-enables fetching and leaves the
     * local counter as it is.
     */
    void resetTimeFrame()
    {
        if (logger.isDebugEnabled())
        {
            logger.debug(String.format("Refreshing time frame for algorithm %s", id));
        }
        totalQuotaIsEmpty = false;
    }

    @Override
    public void onMessage(Message message)
    {
        resetTimeFrame();
    }
}
