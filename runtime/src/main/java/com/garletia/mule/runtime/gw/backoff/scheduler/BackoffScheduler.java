/*
 * Runs backoff tasks on one scheduled executor and also acts as the observer those tasks report
 * back to. schedule wraps a task in FastRecovery, passing the caller's observers plus this
 * scheduler. When a task reports itself unstable, another FastRecovery attempt is queued; stable
 * and abort reports queue nothing. scheduleWithFixedDelay submits a single delayed Reschedulable,
 * and it runs again only when a reschedule callback queues the next run. dispose stops the
 * executor for every task it holds.
 */
package com.garletia.mule.runtime.gw.backoff.scheduler;

import com.google.common.collect.Lists;
import com.garletia.mule.runtime.gw.backoff.scheduler.configuration.FastRecoveryConfiguration;
import com.garletia.mule.runtime.gw.backoff.scheduler.configuration.SchedulingConfiguration;
import com.garletia.mule.runtime.gw.backoff.scheduler.observer.FastRecoveryObserver;
import com.garletia.mule.runtime.gw.backoff.scheduler.observer.ReschedulingObserver;
import com.garletia.mule.runtime.gw.backoff.scheduler.runnable.BackoffRunnable;
import com.garletia.mule.runtime.gw.backoff.scheduler.runnable.FastRecovery;
import com.garletia.mule.runtime.gw.backoff.scheduler.runnable.Reschedulable;

import java.util.List;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.mule.runtime.api.lifecycle.Disposable;

public class BackoffScheduler implements FastRecoveryObserver, ReschedulingObserver, Disposable
{

    private final ScheduledExecutorService executorService;

    public BackoffScheduler(final ScheduledExecutorService executorService)
    {
        this.executorService = executorService;
    }

    public void schedule(final BackoffRunnable runnable, final SchedulingConfiguration configuration, final FastRecoveryObserver... recoveryObservers)
    {
        // Only the configuration's delay decides when the run starts; the frequency is not read
        // here.
        executorService.schedule(fastRecovery(runnable, configuration, recoveryObservers), configuration.delay().inMillis(), TimeUnit.MILLISECONDS);
    }

    public void scheduleWithFixedDelay(final BackoffRunnable runnable, final SchedulingConfiguration configuration)
    {
        // This is a one-shot schedule, not the executor's own fixed-delay scheduling. Passing this
        // lets the task call reschedule to queue its next run.
        executorService.schedule(new Reschedulable(runnable, configuration, this),
                                 configuration.delay().inMillis(), TimeUnit.MILLISECONDS);
    }

    @Override
    public FastRecoveryObserver fastRecoveryUnstable(final BackoffRunnable runnable, final FastRecoveryConfiguration configuration)
    {
        // Each unstable report queues exactly one more attempt, after the fast-recovery
        // configuration's delay.
        executorService.schedule(new FastRecovery(runnable, configuration),
                                 configuration.delay().inMillis(), TimeUnit.MILLISECONDS);
        return this;
    }

    @Override
    public FastRecoveryObserver fastRecoveryStable(final BackoffRunnable runnable, final FastRecoveryConfiguration configuration)
    {
        // Nothing is queued, so from this scheduler's side the fast-recovery chain ends on a
        // stable or aborted report.
        return this;
    }

    @Override
    public FastRecoveryObserver fastRecoveryAbort(final BackoffRunnable runnable)
    {
        return this;
    }

    @Override
    public ReschedulingObserver reschedule(final BackoffRunnable runnable, final SchedulingConfiguration configuration)
    {
        scheduleWithFixedDelay(runnable, configuration);
        return this;
    }

    @Override
    public void dispose()
    {
        // shutdownNow cancels queued runs and interrupts running ones. Any later schedule call is
        // rejected by the executor.
        executorService.shutdownNow();
    }

    private FastRecovery fastRecovery(final BackoffRunnable runnable, final SchedulingConfiguration schedulingConfiguration, final FastRecoveryObserver... recoveryObservers)
    {
        return new FastRecovery(runnable, configuration(schedulingConfiguration, recoveryObservers));
    }

    private FastRecoveryConfiguration configuration(final SchedulingConfiguration configuration, final FastRecoveryObserver... recoveryObservers)
    {
        List<FastRecoveryObserver> allObservers = Lists.newArrayList(recoveryObservers);
        // The scheduler is appended after the caller's observers, so it sits last in the list and
        // is present even when no observers are passed.
        allObservers.add(this);
        return new FastRecoveryConfiguration(configuration, allObservers);
    }

}
