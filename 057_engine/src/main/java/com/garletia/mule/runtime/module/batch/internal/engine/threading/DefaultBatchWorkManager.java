/*
 * Counts the pending record work of each batch job instance, runs management work on an IO
 * scheduler, and lets a stopping job instance block until its record work is done. start creates
 * the scheduler only when the engine has batch jobs. executable must register an instance before
 * scheduleRecordWork is called for it, or that call throws IllegalStateException. awaitStop
 * removes the instance's tracker and waits on it until its count falls to zero.
 */
package com.garletia.mule.runtime.module.batch.internal.engine.threading;

import com.garletia.mule.runtime.module.batch.api.BatchJobInstance;
import com.garletia.mule.runtime.module.batch.engine.BatchEngine;
import com.garletia.mule.runtime.module.batch.engine.BatchJobInstanceAdapter;
import com.garletia.mule.runtime.module.batch.engine.transaction.BatchTransactionContext;
import com.garletia.mule.runtime.module.batch.util.BatchUtils;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.inject.Inject;
import javax.inject.Named;

import org.mule.runtime.api.exception.MuleException;
import org.mule.runtime.api.scheduler.Scheduler;
import org.mule.runtime.core.api.MuleContext;
import org.mule.runtime.core.api.context.MuleContextAware;
import org.mule.runtime.core.api.util.func.CheckedRunnable;
import org.mule.runtime.core.api.util.func.CheckedSupplier;
import org.mule.runtime.core.internal.util.ConcurrencyUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultBatchWorkManager implements BatchWorkManager, MuleContextAware
{

    private static final Logger LOGGER = LoggerFactory.getLogger(DefaultBatchWorkManager.class);

    /**
     * One tracker per job instance, keyed by the instance and shared by the scheduling, finishing
     * and stopping paths.
     */
    private final ConcurrentMap<BatchJobInstance, WorkTracker> workTrackers = new ConcurrentHashMap<>();
    private Scheduler managementScheduler;
    private BatchEngine batchEngine;
    private MuleContext muleContext;

    @Override
    public void start() throws MuleException
    {
        //if there are batch jobs
        if (!batchEngine.getBatchJobs().isEmpty())
        {
            //start the management thread pool
            if (managementScheduler == null)
            {
                // Built only while the field is null, so repeated starts reuse one scheduler.
                managementScheduler = muleContext.getSchedulerService().ioScheduler(muleContext.getSchedulerBaseConfig().withName("batch-management-work-manager"));
            }
        }
    }

    public void stop()
    {
        if (managementScheduler != null)
        {
            managementScheduler.stop();
            // Clearing the field lets a later start build a fresh scheduler.
            managementScheduler = null;
        }
    }

    @Override
    public void executable(BatchJobInstance job)
    {
        // A duplicate registration keeps the existing tracker, so its pending count is not reset.
        workTrackers.computeIfAbsent(job, k -> new WorkTracker());
    }

    @Override
    public void scheduleManagementWork(Runnable work)
    {
        try
        {
            managementScheduler.submit(work);
        }
        catch (RejectedExecutionException e)
        {
            // A rejected submission still runs the work, but on the caller's thread, which then
            // blocks until the work ends.
            LOGGER.warn("Management pool exhausted. Running in current thread.");
            work.run();
        }
    }

    public void scheduleRecordWork(BatchTransactionContext ctx, Runnable work) throws RejectedExecutionException
    {
        // When the context is not started, this returns quietly instead of throwing, after the
        // transaction was rolled back.
        if (!isMuleStarted(ctx))
        {
            return;
        }

        final BatchJobInstanceAdapter job = ctx.getJobInstance();
        WorkTracker workTracker;

        // Lookup and awaitStop's removal share the map's monitor, so a lookup never interleaves
        // with a removal.
        synchronized (workTrackers)
        {
            workTracker = workTrackers.get(job);
            if (workTracker == null)
            {
                throw new IllegalStateException(String.format("job instance '%s' is not registered as executable", job.getId()));
            }
        }

        // The tracker's increment and decrement are handed to the job as callbacks, so its count
        // moves with the work the job submits.
        batchEngine.getJobFor(job).submitWork(workTracker::workScheduled, work, workTracker::workFinished);
    }


    @Override
    public void awaitStop(BatchJobInstanceAdapter jobInstance)
    {
        WorkTracker tracker;
        synchronized (workTrackers)
        {
            // After removal, scheduleRecordWork for this instance throws until executable
            // registers it again.
            tracker = workTrackers.remove(jobInstance);
        }

        // A null tracker means the instance was never registered or was already stopped, so this
        // returns at once.
        if (tracker != null)
        {
            tracker.awaitWorkFinished();
        }
    }

    private boolean isMuleStarted(BatchTransactionContext ctx)
    {
        // when the context is not started, the work is not scheduled and the transaction is rolled back
        if (!muleContext.isStarted())
        {
            LOGGER.warn(String.format("Mule context is stopped or stopping. Can't schedule task '%s' for instance '%s' of job '%s'", ctx.getId(), ctx.getJobInstance().getId(), ctx.getJob().getName()));
            BatchUtils.rollback(ctx);

            return false;
        }
        return true;
    }

    @Inject
    @Named("batch.engine")
    public void setBatchEngine(BatchEngine batchEngine)
    {
        this.batchEngine = batchEngine;
    }

    public void setMuleContext(MuleContext muleContext)
    {
        this.muleContext = muleContext;
    }

    // counts the pending work of a job instance so that stopping can wait for it
    private class WorkTracker
    {

        private final Lock lock = new ReentrantLock();
        private final Condition noWorkPending = lock.newCondition();

        /**
         * Read and changed only while holding lock.
         */
        private int workCount = 0;

        public int workScheduled()
        {
            // The cast picks the supplier form of withLock, so the incremented count is returned;
            // two scheduled tasks give 2.
            return ConcurrencyUtils.withLock(lock, (CheckedSupplier<Integer>) () -> ++workCount);
        }

        public int workFinished()
        {
            return ConcurrencyUtils.withLock(lock, (CheckedSupplier<Integer>) () ->
            {
                int updated = --workCount;
                // Using <= 0 wakes waiters also when the count drops below zero; one task
                // finishing from a count of 1 gives 0 and signals.
                if (updated <= 0)
                {
                    noWorkPending.signalAll();
                }

                return updated;
            });
        }

        public void awaitWorkFinished()
        {
            // await releases lock while waiting, so workFinished can still take it and signal.
            ConcurrencyUtils.withLock(lock, (CheckedRunnable) () ->
            {
                while (workCount > 0)
                {
                    // Rechecks the count after every wakeup, so this returns only once all work
                    // finishes.
                    noWorkPending.await();
                }
            });
        }
    }
}
