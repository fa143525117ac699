/*
 * Takes up to a requested amount from a shared quota counter kept in a Hazelcast map, and returns
 * how much was granted. It runs as a serializable task on a cluster member, which injects the
 * instance before call. call takes the cluster lock named updateQuotaLockId, then locks that same
 * key in the map. Under both locks it reads the AtomicLong stored under AVAILABLE_QUOTA_KEY,
 * reduces it, and writes it back. It then releases the locks in reverse order, and an exception
 * inside yields 0.
 */
package com.garletia.mule.throttling.memory.hazelcast.callbacks;

import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.core.HazelcastInstanceAware;
import com.hazelcast.core.ILock;
import com.hazelcast.core.IMap;
import com.hazelcast.logging.ILogger;
import com.hazelcast.logging.Logger;

import java.io.Serializable;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicLong;

public class FixedTimeFrameAlgorithmRemoteGetQuotaCallable implements Serializable, Callable<Long>, HazelcastInstanceAware {

    private static ILogger logger = Logger.getLogger(FixedTimeFrameAlgorithmRemoteGetQuotaCallable.class);
    /**
     * Map key holding the AtomicLong of quota still available.
     */
    public final static String AVAILABLE_QUOTA_KEY = "availableQuotaId";

    private final String updateQuotaLockId;
    private final String quotaManagerMapKey;
    private final long requestedQuota;
    private final String algorithmId;

    /**
     * Transient, so it is not serialized with the task; it must be set on the receiving member
     * before call.
     */
    private transient HazelcastInstance hazelcastInstance;

    public FixedTimeFrameAlgorithmRemoteGetQuotaCallable(String algorithmId, String updateQuotaLockId, String quotaManagerMapKey, long requestedQuota) {
        this.algorithmId = algorithmId;
        this.updateQuotaLockId = updateQuotaLockId;
        this.quotaManagerMapKey = quotaManagerMapKey;
        this.requestedQuota = requestedQuota;
    }

    @Override
    public Long call() throws Exception {
        Long result;
        final ILock lock = hazelcastInstance.getLock(updateQuotaLockId);
        lock.lock();
        try
        {
            // Stays 0 if no counter is stored, so a missing quota grants nothing.
            long resultQuota = 0l;

            IMap<Object, Object> quotaManagerMap = hazelcastInstance.getMap(quotaManagerMapKey);
            quotaManagerMap.lock(updateQuotaLockId);
            try
            {
                AtomicLong atomicCurrentQuota;
                long currentQuota;
                long newQuota;

                // Take as much of the requested quota as is available, retrying if the value changed meanwhile
                do
                {
                    atomicCurrentQuota = (AtomicLong)quotaManagerMap.get(AVAILABLE_QUOTA_KEY);

                    if (atomicCurrentQuota == null)
                    {
                        break;
                    }
                    currentQuota = atomicCurrentQuota.get();
                    // With 5 available and 8 requested, the counter drops to 0 and 5 is granted;
                    // with 10 available and 3 requested, it drops to 7 and 3 is granted.
                    if (currentQuota < requestedQuota)
                    {
                        newQuota = 0;
                        resultQuota = currentQuota;
                    }
                    else
                    {
                        newQuota = currentQuota - requestedQuota;
                        resultQuota = requestedQuota;
                    }

                } while (atomicCurrentQuota.compareAndSet(currentQuota, newQuota) == false);

                if (logger.isFineEnabled())
                {
                    logger.fine(String.format("Quota Manager quota left: %s for algorithm %s", atomicCurrentQuota.get(), algorithmId));
                }

                // Puts the changed counter back under the same key so the reduction is stored in
                // the map.
                quotaManagerMap.put(AVAILABLE_QUOTA_KEY, atomicCurrentQuota);

                result = resultQuota;
            }
            finally
            {
                quotaManagerMap.unlock(updateQuotaLockId);
            }
        }
        catch (Exception e)
        {
            // A failure inside the locked section reports 0 granted, so the caller gets no quota
            // rather than an error.
            logger.warning(String.format("Exception running quota retrieval remote process for algorithm: %s - returning 0 quota left", algorithmId), e);
            return 0l;
        }
        finally
        {
            // Released after the map key lock, reversing the order in which they were taken.
            lock.unlock();
        }

        return result;
    }

    public void setHazelcastInstance(HazelcastInstance hazelcastInstance) {
        this.hazelcastInstance = hazelcastInstance;
    }
}
