package com.garletia.mule.throttling.builder.cluster;

import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.core.ILock;
import com.hazelcast.core.IMap;
import com.hazelcast.core.Member;
import com.garletia.mule.cluster.boot.notification.PrimaryClusterNodeListener;
import com.garletia.mule.cluster.hazelcast.HazelcastManager;
import com.garletia.mule.throttling.algorithm.AlgorithmStatisticsBuilder;
import com.garletia.mule.throttling.algorithm.api.ThrottlingAlgorithm;
import com.garletia.mule.throttling.algorithm.api.ThrottlingAlgorithmStatistics;
import com.garletia.mule.throttling.builder.TimeFrame;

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
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.Assert;

/**
 * Implementation of a {@link ThrottlingAlgorithm} that is clusterable. The id used on this implementation should be unique
 * for the same cluster.
 */
public class FixedTimeFrameQuotaDistributionThrottlingAlgorithm implements ThrottlingAlgorithm, PrimaryClusterNodeListener, Serializable
{

    /**
     * Shared by every instance of this class in the JVM.
     */
    private static final Logger logger = LoggerFactory.getLogger(FixedTimeFrameQuotaDistributionThrottlingAlgorithm.class);

    /**
     * Name of the Hazelcast executor used for both the quota requests and the time frame resets;
     * its pool size is set to 100 on first creation.
     */
    public static final String THROTTLING_ALGORITHM_EXECUTION_SERVICE_ID = "throttling-algorithm-execution";

    //this ID needs to be the same for all throttling algorithms
    public static final String QUOTA_MANAGER_NODE_ID = "quotaManagerNodeId";

    //this ID needs to be the same for all throttling algorithms
    public static final String QUOTA_MANAGER_MAP_KEY_SUFFIX = "-quota-manager-map-key";

    //this ID needs to be the same for all throttling algorithms
    private static final String AVAILABLE_QUOTA_KEY = "availableQuotaId";

    /**
     * Transient because the algorithm is held in the Hazelcast user context and the Mule registry,
     * and is looked up by id on each member rather than shipped between nodes.
     */
    private final transient HazelcastInstance localNodeHazelcastInstance;

    private final String id;
    private final String quotaManagerMapKey;
    private ScheduledFuture quotaUpdateScheduledTask;
    private final ScheduledExecutorService schedulingService;
    private final String contextId;

    //local variables
    private AtomicLong localAvailableQuota = new AtomicLong();
    private long maximumRequestsPerPeriod;
    private TimeFrame timeFrame;
    /**
     * Set once the quota manager hands out zero, and cleared only by resetTimeFrame. While set,
     * throttle() refuses without any remote call.
     */
    private boolean totalQuotaIsEmpty;

    /**
     * Guards against scheduling more than one asynchronous quota request at a time. It is cleared
     * when that request finishes.
     */
    private AtomicBoolean isAsyncAskingForQuota = new AtomicBoolean(false);

    private HazelcastManager hazelcastManager;

    /**
     * Create a new throttling algorithm distributed in a cluster
     */
    public static FixedTimeFrameQuotaDistributionThrottlingAlgorithm createDistributedAlgorithm(String algorithmId, String contextId,
                                                                                                TimeFrame timeFrame, long maximumRequestsPerPeriod, HazelcastManager hzManager)
    {
        final HazelcastInstance hazelcastInstance = hzManager.getHazelcastInstance();
        FixedTimeFrameQuotaDistributionThrottlingAlgorithm algorithm;
        // Synchronizing on the class makes the lookup and the creation one step, so concurrent
        // callers in this JVM get a single instance per algorithm id.
        synchronized (FixedTimeFrameQuotaDistributionThrottlingAlgorithm.class)
        {
            // An instance already stored under this id is returned as is. The timeFrame and
            // maximumRequestsPerPeriod passed in this call are then ignored.
            algorithm = (FixedTimeFrameQuotaDistributionThrottlingAlgorithm) hzManager.getHazelcastInstance().getUserContext().get(algorithmId);
            if (algorithm == null)
            {
                MuleContext muleContext = (MuleContext) hazelcastInstance.getUserContext().get(contextId);
                // Spring's Assert throws IllegalArgumentException here, before any manager or
                // algorithm is created.
                Assert.notNull(muleContext, "There's no context with id " + contextId + " in the hazelcast user context");

                // One manager per Mule context. Its scheduling service is shared by all algorithms
                // created under that context.
                DistributedFixedTimeFrameThrottlingAlgorithmManager algorithmManager = (DistributedFixedTimeFrameThrottlingAlgorithmManager)
                        muleContext.getRegistry().get("_muleDistributedFixedTimeFrameThrottlingAlgorithmManager");
                if (algorithmManager == null)
                {
                    algorithmManager = new DistributedFixedTimeFrameThrottlingAlgorithmManager(muleContext);
                    registerObject(muleContext, "_muleDistributedFixedTimeFrameThrottlingAlgorithmManager", algorithmManager);
                }

                // This is applied each time a new algorithm is created in this JVM, to the
                // executor configuration of this member's instance.
                hazelcastInstance.getConfig().getExecutorConfig(THROTTLING_ALGORITHM_EXECUTION_SERVICE_ID).setPoolSize(100);
                algorithm = new FixedTimeFrameQuotaDistributionThrottlingAlgorithm(algorithmId, contextId, hzManager, timeFrame,
                        maximumRequestsPerPeriod, algorithmManager.getSchedulingService());

                // Stored under the algorithm id so that ResetTimeFrameRunnable and the quota
                // callable can find this instance on this member.
                hazelcastInstance.getUserContext().put(algorithmId, algorithm);
                // A RegistrationException surfaces as MuleRuntimeException, and by then the user
                // context entry has already been stored.
                registerObject(muleContext, algorithmId, algorithm);
            }
        }
        return algorithm;
    }

    private static void registerObject(MuleContext muleContext, final String key, final Object object)
    {
        try
        {
            muleContext.getRegistry().registerObject(key, object);
        }
        catch (RegistrationException e)
        {
            throw new MuleRuntimeException(e);
        }
    }


    /**
     * Listen to the primary node and in that case executes the throttling algorithm
     */
    private FixedTimeFrameQuotaDistributionThrottlingAlgorithm(final String algorithmId, final String contextId,
                                                               final HazelcastManager hzManager, final TimeFrame timeFrame, final long maximumRequestsPerPeriod, final ScheduledExecutorService schedulingService)
    {
        this.id = algorithmId;
        this.contextId = contextId;
        // One shared map per algorithm id. It holds the quota manager's member UUID and the
        // cluster-wide available quota.
        this.quotaManagerMapKey = algorithmId + QUOTA_MANAGER_MAP_KEY_SUFFIX;
        this.timeFrame = timeFrame;
        this.maximumRequestsPerPeriod = maximumRequestsPerPeriod;
        this.hazelcastManager = hzManager;
        this.schedulingService = schedulingService;
        this.localNodeHazelcastInstance = hzManager.getHazelcastInstance();

        // Receives onNotification when this node becomes primary, so it can take over as quota
        // manager.
        hazelcastManager.registerPrimaryNodeListener(this);

        // Setup runs on a separate thread while holding a cluster-wide lock per algorithm id, so
        // members starting together set up the schedule one at a time.
        new Thread()
        {
            @Override
            public void run()
            {
                // The lock name is derived from the algorithm id, so setups of different
                // algorithms do not block each other.
                ILock lock = localNodeHazelcastInstance.getLock(algorithmId + "-use-time-frame");
                lock.lock();
                try
                {
                    String nodeUuid = localNodeHazelcastInstance.getCluster().getLocalMember().getUuid();

                    //The primary node registers itself as the quota manager
                    if (hazelcastManager.isPrimaryPollingInstance())
                    {
                        registerQuotaManager(localNodeHazelcastInstance, quotaManagerMapKey, nodeUuid);
                    }
                    // With an initial delay of 0, the first run resets the quota at once, and
                    // waitForQuotaManagerRegistered relies on that. Every member schedules this task.
                    // Only the primary refills the quota, but every member broadcasts a time frame
                    // reset to all members.
                    quotaUpdateScheduledTask = schedulingService.scheduleAtFixedRate(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            if (hazelcastManager.isPrimaryPollingInstance())
                            {
                                resetAvailableQuota();

                                if (logger.isDebugEnabled())
                                {
                                    logger.debug("Sending window renewal for algorithm id " + algorithmId);
                                }
                            }
                            // Every member runs this task, and each run broadcasts to all members,
                            // so each member gets one reset per member per period. With 3 members,
                            // resetTimeFrame runs 3 times on every member in each time frame.
                            localNodeHazelcastInstance.getExecutorService(THROTTLING_ALGORITHM_EXECUTION_SERVICE_ID)
                                    .executeOnAllMembers(new ResetTimeFrameRunnable(algorithmId, contextId));
                        }
                    }, 0, timeFrame.getTimeFrameInMillis(), TimeUnit.MILLISECONDS);
                }
                finally
                {
                    // Released in finally, so a failure while registering or scheduling does not
                    // leave other members blocked on this lock.
                    lock.unlock();
                }
            }
        }.start();

        // Blocks the constructor until the shared map holds either a quota manager id or a quota,
        // so throttle() is never called before the cluster state exists.
        waitForQuotaManagerRegistered();
    }

    /**
     * Writes only when the stored id differs from nodeUuid, so repeated calls by the same primary
     * leave the map untouched.
     */
    static void registerQuotaManager(HazelcastInstance instance, String quotaManagerMapKey, String nodeUuid)
    {
        Object previousUUID = instance.getMap(quotaManagerMapKey).get(QUOTA_MANAGER_NODE_ID);
        // A null stored id means this is the first registration for this map.
        if (previousUUID == null || !previousUUID.equals(nodeUuid))
        {
            instance.getMap(quotaManagerMapKey).put(QUOTA_MANAGER_NODE_ID, nodeUuid);

            if (logger.isDebugEnabled())
            {
                logger.debug("Node UUID with quota manager: " + nodeUuid);
                logger.debug("This nodes executes time updates");
            }
        }
    }

    /**
     * Resets the available quota
     */
    void resetAvailableQuota()
    {
        // Values read from an IMap are copies, so the refilled AtomicLong must be put back into
        // the map to take effect cluster-wide.
        IMap<Object, Object> quotaManagerMap = localNodeHazelcastInstance.getMap(quotaManagerMapKey);
        String lockKey = id + "-get-quota";
        //the same cluster wide lock as getQuota, so a quota request cannot overwrite the refill
        quotaManagerMap.lock(lockKey);
        try
        {
            AtomicLong availableQuota = (AtomicLong) quotaManagerMap.get(AVAILABLE_QUOTA_KEY);

            if (availableQuota != null)
            {
                // The shared quota is set to the full maximum, not increased, so unused quota does
                // not carry over into the next period.
                availableQuota.set(maximumRequestsPerPeriod);
            }
            else
            {
                //initialize quota for the first time
                availableQuota = new AtomicLong(maximumRequestsPerPeriod);
            }
            quotaManagerMap.put(AVAILABLE_QUOTA_KEY, availableQuota);
        }
        finally
        {
            quotaManagerMap.unlock(lockKey);
        }
    }


    /**
     * There is no timeout and no pause. The constructor does not return until some thread or
     * member writes one of the two keys, normally the setup thread started above.
     */
    private void waitForQuotaManagerRegistered()
    {
        // Spins without sleeping until one of the two keys appears in the map.
        while (!quotaManagerAlreadyRegistered() && !quotaAvailable())
        {
            //Do nothing
        }
    }

    private boolean quotaAvailable()
    {
        return localNodeHazelcastInstance.getMap(quotaManagerMapKey).get(AVAILABLE_QUOTA_KEY) != null;
    }

    private boolean quotaManagerAlreadyRegistered()
    {
        return localNodeHazelcastInstance.getMap(quotaManagerMapKey).get(QUOTA_MANAGER_NODE_ID) != null;
    }

    private void updateCompleteQuota()
    {
        Member quotaManagerMember = null;
        // The manager is looked up by the UUID stored in the shared map. If that member is no
        // longer in the cluster, nothing is requested.
        String quotaManagerNodeId = (String) localNodeHazelcastInstance.getMap(quotaManagerMapKey).get(QUOTA_MANAGER_NODE_ID);
        for (Member member : localNodeHazelcastInstance.getCluster().getMembers())
        {
            if (member.getUuid().equals(quotaManagerNodeId))
            {
                quotaManagerMember = member;
            }
        }

        //this may occur if the quota manager left the cluster
        if (quotaManagerMember == null)
        {
            if (logger.isDebugEnabled())
            {
                logger.debug("No quota manager defined");
            }
            return;
        }

        // Runs getQuota on the quota manager's member and blocks until it replies. Any failure is
        // rethrown unchecked to the caller of throttle or of the update runnable.
        Future<Long> remoteCallFuture = localNodeHazelcastInstance.getExecutorService(THROTTLING_ALGORITHM_EXECUTION_SERVICE_ID)
                .submitToMember(getCompleteQuotaRemoteCallable(), quotaManagerMember);

        try
        {
            // Blocks with no timeout. When called from throttle() the monitor is held, so other
            // threads of this instance that need a refill wait as well.
            Long availableQuotaToAdd = remoteCallFuture.get();
            if (logger.isDebugEnabled())
            {
                logger.debug(" - Current quota : " + localAvailableQuota.get());
                logger.debug(" - Receiving quota : " + availableQuotaToAdd);
            }
            // A reply of 0 means the manager's shared quota is exhausted or has not been
            // initialised yet.
            if (availableQuotaToAdd > 0)
            {
                localAvailableQuota.addAndGet(availableQuotaToAdd);
            }
            else
            {
                //if Quota Manager does not have quota we don't need to ask it anymore until a new time frame starts
                totalQuotaIsEmpty = true;
            }
        }
        catch (Exception e)
        {
            throw new RuntimeException(e);
        }
    }


    private DistributedFixedTimeFrameAlgorithmGetQuotaCallable getCompleteQuotaRemoteCallable()
    {
        // The bulk size is taken when the request is built, so a member joining or leaving changes
        // the next request.
        long quotaToAsk = completeQuotaSize();
        if (logger.isDebugEnabled())
        {
            logger.debug(" Asking for quota: " + quotaToAsk);
        }
        // Sends ids and settings rather than this object; the manager's member resolves its own
        // instance by id.
        return new DistributedFixedTimeFrameAlgorithmGetQuotaCallable(id, contextId, timeFrame,
                maximumRequestsPerPeriod, quotaToAsk);
    }

    /**
     * Determines the size of the quota to ask for: 10% of the share of the quota that corresponds to each node
     * rather than have it all in 1 node, also, if this 10% is less than 1 the quota asked is 1
     *
     * @return the long size of the quota
     */
    private long completeQuotaSize()
    {
        // The division is integer division, done before the 10% factor. For example, 1000 requests
        // on 3 members gives 1000/3=333, then 33.3, truncated to 33. For 5 requests on 3 members
        // the result is 0.1, which becomes 0 and is raised to 1.
        long quota = (long) (maximumRequestsPerPeriod / localNodeHazelcastInstance.getCluster().getMembers().size() * 0.10);
        if (quota < 1)
        {
            return 1L;
        }
        return quota;
    }


    /**
     * Most of the execution of this method will use local quota, if the local quota reaches 0, then it asks quota
     * to the quota manager, using the size specified in {@link #completeQuotaSize()}
     */
    @Override
    public boolean throttle()
    {
        if (doInternalThrottling())
        {
            return true;
        }
        else
        {
            // The check outside the lock avoids contention once the quota is exhausted. The check
            // is repeated inside because another thread may already have refilled the local quota
            // or marked it empty.
            if (!totalQuotaIsEmpty)
            {
                synchronized (this)
                {
                    // Only the thread that finds the local quota at exactly 0 makes the blocking
                    // remote call. Threads waiting on the monitor then see either the refilled
                    // quota or the empty flag, and skip the call.
                    if (!totalQuotaIsEmpty && localAvailableQuota.get() == 0)
                    {
                        // If the quota manager is not in the cluster, this returns without setting
                        // the empty flag. Every later throttle() with no local quota then repeats
                        // the map lookup and the member scan.
                        updateCompleteQuota();
                    }
                }
                // Another thread may take the newly received quota first, so this retry can still
                // fail.
                return doInternalThrottling();
            }
            else
            {
                return false;
            }
        }
    }

    /**
     * Tries to consume one unit of the internal quota. When the internal quota runs low it asynchronously asks for an
     * extra bulk of quota.
     *
     * @return true if internal quota was available.
     */
    public boolean doInternalThrottling()
    {
        long currentQuota;
        long newQuota;
        boolean result = false;
        // The compare-and-set loop decrements without locking and never takes the quota below 0.
        do
        {
            currentQuota = localAvailableQuota.get();
            // With no local quota this returns false at once, and the caller decides whether to
            // ask the manager.
            if (currentQuota < 1)
            {
                return result;
            }
            newQuota = currentQuota - 1;
        }
        while (!localAvailableQuota.compareAndSet(currentQuota, newQuota));

        //ask for new quota asynchronously when less than half a bulk is left
        if (!totalQuotaIsEmpty && newQuota < completeQuotaSize() / 2 &&
            !isAsyncAskingForQuota.get() && isAsyncAskingForQuota.compareAndSet(false, true))
        {
            schedulingService.execute(getUpdateQuotaRunnable());
        }
        return true;
    }

    /**
     * Gets the algorithm statistics.
     */
    @Override
    public ThrottlingAlgorithmStatistics getStatistics()
    {
        //Quota used on current window render no sense
        long requestCount = 0;
        // Only the maximum is meaningful here. The request count and the wait time are always
        // reported as 0.
        long timeUntilRequestAreAvailable = 0;

        return new AlgorithmStatisticsBuilder().setMaximumRequestAllowed(maximumRequestsPerPeriod)
                .setPeriodRequestDone(requestCount)
                .setTimeUntilNewRequestAreAllowed(timeUntilRequestAreAvailable).build();
    }

    @Override
    public void dispose()
    {
        //If there's only one node in the cluster then the quota Manager
        //is the same node that we are disposing, so we remove it
        if (localNodeHazelcastInstance.getCluster().getMembers().size() <= 1)
        {
            // Clearing removes both the manager id and the shared quota. The next algorithm
            // created with this id starts from an empty map and waits for a new registration or
            // refill.
            localNodeHazelcastInstance.getMap(quotaManagerMapKey).clear();
        }
        // After removal, createDistributedAlgorithm no longer finds this instance and builds a new
        // one for the same id.
        localNodeHazelcastInstance.getUserContext().remove(id);
        // Stops this member's refill and reset broadcast task. The member stays registered as a
        // primary node listener.
        quotaUpdateScheduledTask.cancel(true);
    }

    /**
     * Gets a new {@link Runnable} capable of updating quota
     *
     * @return Runnable
     */
    public Runnable getUpdateQuotaRunnable()
    {
        return new Runnable()
        {
            @Override
            public void run()
            {
                updateCompleteQuota();
                // Cleared only after the remote call returns normally, so the next low-quota check
                // can schedule another request.
                isAsyncAskingForQuota.set(false);
            }
        };
    }

    ////////////////////////////////////////PRIMARY NODE METHODS

    public void onNotification()
    {
        String nodeUuid = localNodeHazelcastInstance.getCluster().getLocalMember().getUuid();
        // Called when this node becomes primary. It takes over as quota manager before the next
        // scheduled refill.
        registerQuotaManager(localNodeHazelcastInstance, quotaManagerMapKey, nodeUuid);
    }

    ////////////////////////////////////////END PRIMARY NODE METHODS

    ////////////////////////////////////////TIME FRAME METHODS

    /**
     * Starts a new time frame, so quota can be asked to the quota manager again.
     */
    void resetTimeFrame()
    {
        if (logger.isDebugEnabled())
        {
            logger.debug(String.format("Refreshing time frame for algorithm %s", id));
        }
        // Only the empty flag is reset here. The local quota keeps whatever is left, and new quota
        // comes from the manager on demand.
        totalQuotaIsEmpty = false;
    }

    ///////////////////////////////////////////QUOTA MANAGER METHODS


    long getQuota(long quota)
    {
        long currentQuota;
        long newQuota;
        // Stays 0 when the map holds no quota, and the caller treats 0 as exhausted.
        long resultQuota = 0;
        AtomicLong atomicCurrentQuota;
        IMap<Object, Object> quotaManagerMap = localNodeHazelcastInstance.getMap(quotaManagerMapKey);
        String lockKey = id + "-get-quota";

        //the cluster wide lock serializes the quota requests
        quotaManagerMap.lock(lockKey);
        try
        {
            do
            {
                atomicCurrentQuota = (AtomicLong) quotaManagerMap.get(AVAILABLE_QUOTA_KEY);

                if (atomicCurrentQuota == null)
                {
                    // No quota has been initialised yet, so nothing is put back and 0 is returned.
                    break;
                }

                currentQuota = atomicCurrentQuota.get();
                // If 20 units are left and 33 are asked for, 20 are returned and 0 remain. A caller
                // receiving 0 marks its total quota empty.
                if (currentQuota < quota)
                {
                    //give all the quota
                    newQuota = 0;
                    resultQuota = currentQuota;
                }
                else
                {
                    newQuota = currentQuota - quota;
                    resultQuota = quota;
                }
            }
            while (!atomicCurrentQuota.compareAndSet(currentQuota, newQuota));
            // Null only after the break above, and then nothing is written back.
            if (atomicCurrentQuota != null)
            {
                if (logger.isDebugEnabled())
                {
                    logger.debug(String.format("Quota Manager quota left: %s for algorithm %s", atomicCurrentQuota.get(), id));
                }
                // The decrement was applied to a copy, so it is written back while the lock is still
                // held.
                quotaManagerMap.put(AVAILABLE_QUOTA_KEY, atomicCurrentQuota);
            }
        }
        finally
        {
            quotaManagerMap.unlock(lockKey);
        }
        return resultQuota;
    }

}
