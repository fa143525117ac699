/*
 * Drives a BackoffScheduler through an executor that records every scheduled task, then compares
 * each recorded delay with the one predicted by the configuration or by a BackoffSimulation.
 * Fluent helpers that return this set the scheduler, the polling count and the configuration. They
 * must run before runnableFailing, because the runnable is built from the configuration field.
 * Fast-recovery tests let the executor run the chain itself. Fixed-delay tests leave tasks queued
 * and run each recorded task by hand, one iteration at a time. Which iterations fail comes from
 * the Range list given to the barrier.
 */
package com.garletia.mule.runtime.gw.backoff;

import com.garletia.anypoint.tests.scheduler.ObservableScheduledExecutorService;
import com.garletia.anypoint.tests.scheduler.observer.NonParallelRunnerObserver;
import com.garletia.anypoint.tests.scheduler.observer.ScheduledTask;
import com.garletia.mule.runtime.gw.api.config.GatewayConfiguration;
import com.garletia.mule.runtime.gw.api.time.period.Period;
import com.garletia.mule.runtime.gw.backoff.configuration.BackoffConfiguration;
import com.garletia.mule.runtime.gw.backoff.engine.BackoffSimulation;
import com.garletia.mule.runtime.gw.backoff.engine.Range;
import com.garletia.mule.runtime.gw.backoff.mocks.FailingRangeMetadataProcessor;
import com.garletia.mule.runtime.gw.backoff.scheduler.BackoffScheduler;
import com.garletia.mule.runtime.gw.backoff.scheduler.configuration.SchedulingConfiguration;
import com.garletia.mule.runtime.gw.backoff.scheduler.observer.FastRecoveryObserver;
import com.garletia.mule.runtime.gw.backoff.scheduler.runnable.BackoffRunnable;
import com.garletia.mule.runtime.gw.backoff.session.SessionMetadata;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.stream.IntStream;

import org.hamcrest.MatcherAssert;
import org.hamcrest.Matchers;
import org.junit.Before;
import org.junit.Test;

public class BackoffSchedulerTestCase extends BackoffTestCase {

    private Period delay;
    private Period frequency;
    private BackoffScheduler scheduler;
    private BackoffConfiguration configuration;
    private int pollingRange;

    @Override
    @Before
    public void setUp() {
        super.setUp();
        // The 42 ms delay is the wait before the first task, and the 31416 ms frequency is fed to
        // both the scheduler and the simulation.
        delay = Period.millis(42);
        frequency = Period.millis(31416);
    }

    @Test
    public void failingFastRecoveryTask() {
        checkFastRecovery(5);
    }

    @Test
    public void okWithFastRecoveryTask() {
        // A single failing iteration means only the initial task is expected to be recorded.
        checkFastRecovery(1);
    }

    @Test
    public void reachBackoffLimitWithFastRecoveryTask() {
        // 14 failing iterations run past the 10 steps set by tenStepsBackoff, so steps beyond that
        // limit are also checked against configuration.backoff().
        checkFastRecovery(14);
    }

    /**
     * Runs a fast-recovery task whose iterations from 0 to iterationsFailing fail, and expects
     * exactly one recorded task per failing iteration.
     */
    private void checkFastRecovery(final int iterationsFailing) {
        // Given
        BackoffRunnable runnable =
            nonParallelScheduler()
                .tenStepsBackoff()
                .runnableFailing(iterationsFailing);

        // When
        scheduler.schedule(runnable, SchedulingConfiguration.configuration(delay), new FastRecoveryObserver[0]);

        // Then
        MatcherAssert.assertThat(executorLogger.scheduledTasks(), Matchers.hasSize(iterationsFailing));
        IntStream.range(0, iterationsFailing).forEach(i -> {
            // Task 0 carries the initial 42 ms. Each later task i carries configuration.backoff()
            // applied to step i, read as seconds and compared in milliseconds.
            final long expectedDelay = (i == 0 ? delay.inMillis() : backoff(i).inMillis());
            MatcherAssert.assertThat(
                    iteration(i),
                    executorLogger.scheduledTasks().get(i),
                    Matchers.is(new ScheduledTask(runnable, expectedDelay, 0, TimeUnit.MILLISECONDS)));
        });
    }

    @Test
    public void okReschedulableTask() {
        // Given
        manualScheduler(100).tenStepsBackoff();
        // Without any off range, the simulation and the runnable have no failing iterations.
        final BackoffSimulation simulation = new BackoffSimulation(delay, frequency, configuration).simulate(pollingRange);

        // Then
        checkSchedulerMatches(simulation);
    }

    @Test
    public void failingReschedulableTask() {
        // Given
        manualScheduler(100).tenStepsBackoff();
        final BackoffSimulation simulation = new BackoffSimulation(delay, frequency, configuration)
                .off(1, 1 * 1000)
                .simulate(pollingRange);

        // Then
        checkSchedulerMatches(simulation);
    }

    @Test
    public void backoffAndOnCycleReschedulableTask() {
        // Given
        manualScheduler(150).tenStepsBackoffNineBackon();
        BackoffSimulation simulation = new BackoffSimulation(delay, frequency, configuration)
                .off(1, 13)
                .simulate(pollingRange);

        // When
        checkSchedulerMatches(simulation);
    }

    @Test
    public void intermittentStableConnection() {
        // Given
        manualScheduler(200).tenStepsBackoffNineBackon();
        BackoffSimulation simulation = new BackoffSimulation(delay, frequency, configuration)
                .off(5, 8)
                .off(10, 10)
                .off(122, 175)
                .off(179, 183)
                .simulate(pollingRange);

        // When
        checkSchedulerMatches(simulation);
    }

    private void checkSchedulerMatches(final BackoffSimulation simulation) {
        // Given
        final BackoffRunnable runnable = runnableFailing(simulation.failingRanges());

        // When
        scheduler.scheduleWithFixedDelay(runnable, SchedulingConfiguration.configuration(delay, frequency));
        IntStream.range(0, pollingRange)
                .forEach(i -> {
                            // Running task i is what schedules task i+1, so the loop moves the
                            // schedule forward by hand. Task i's delay was recorded when it was
                            // scheduled and is checked right after.
                            scheduledRunnable(i).run();
                            MatcherAssert.assertThat(
                                    iteration(i),
                                    executorLogger.scheduledTasks().get(i),
                                    Matchers.is(new ScheduledTask(runnable, simulation.delay(i), 0, TimeUnit.MILLISECONDS)));
                        });

        // Then
        MatcherAssert.assertThat(executorLogger.scheduledTasks(), Matchers.hasSize(pollingRange + 1 /* Initial scheduling adds one task */));
    }

    @Test
    public void schedulingShutdown() {
        // Given
        manualScheduler(100).tenStepsBackoff();
        final BackoffSimulation simulation = new BackoffSimulation(delay, frequency, configuration).simulate(100);
        final BackoffRunnable runnable = runnableFailing(simulation.failingRanges());

        // When
        final boolean beforeExecution = executorLogger.isShutdown();
        scheduler.scheduleWithFixedDelay(runnable, SchedulingConfiguration.configuration(delay, frequency));
        // Two manual runs show that scheduling activity alone does not shut the executor down;
        // only dispose does.
        scheduledRunnable(0).run();
        scheduledRunnable(1).run();
        final boolean beforeDispose = executorLogger.isShutdown();
        scheduler.dispose();
        final boolean afterDispose = executorLogger.isShutdown();

        // Then
        MatcherAssert.assertThat("Before execution", beforeExecution, Matchers.is(false));
        MatcherAssert.assertThat("Before dispose", beforeDispose, Matchers.is(false));
        MatcherAssert.assertThat("After dispose", afterDispose, Matchers.is(true));
    }

    private Range from(int from, int to) {
        return new Range(from, to);
    }

    private BackoffRunnable runnableFailing(final List<Range> failingRanges) {
        return backoffRunnable(failingRanges);
    }

    private BackoffRunnable runnableFailing(final int iterationsFailing) {
        // from(0, n) is the only failing range, covering the first n iterations.
        return backoffRunnable(Arrays.asList(from(0, iterationsFailing)));
    }

    private BackoffRunnable backoffRunnable(final List<Range> failingRanges) {
        // The returned metadata never varies (zero requests, null status codes, zero counts), so
        // any difference between iterations has to come from the FailingRangeMetadataProcessor
        // built on the given ranges.
        return new BackoffRunnable(configuration, new FailingRangeMetadataProcessor(failingRanges)) {

            @Override
            protected SessionMetadata execute() {
                return new SessionMetadata() {

                    @Override
                    public int requests() {
                        return 0;
                    }

                    @Override
                    public List<Integer> statusCodes() {
                        return null;
                    }

                    @Override
                    public int getCount(int statusCode) {
                        return 0;
                    }
                };
            }
        };
    }

    private BackoffSchedulerTestCase tenStepsBackoffNineBackon() {
        // Up to ten backoff steps and nine backon steps, so the tests using it can see both
        // phases.
        configuration = new BackoffConfiguration.Builder(new GatewayConfiguration())
                .backoff(2, 1, 10, Function.identity())
                .backon(2, 1, 9, Function.identity())
                .build();
        return this;
    }

    private BackoffSchedulerTestCase tenStepsBackoff() {
        // Fast recovery is set and no backon is configured. As BackoffStateTestCase asserts for
        // such a configuration, backing off returns straight to stable.
        configuration = new BackoffConfiguration.Builder(new GatewayConfiguration())
                .backoff(2, 1, 10, Function.identity())
                .fastRecovery()
                .build();
        return this;
    }

    private BackoffSchedulerTestCase nonParallelScheduler() {
        // checkFastRecovery expects all its tasks to be recorded right after schedule without
        // running any by hand, so the runner attached here is what executes them.
        scheduler = new BackoffScheduler(new ObservableScheduledExecutorService(
                executorLogger,
                new NonParallelRunnerObserver()));
        return this;
    }

    private BackoffSchedulerTestCase manualScheduler(int pollingRange) {
        // With no runner attached, tasks are only recorded, and the tests run them through
        // scheduledRunnable.
        scheduler = new BackoffScheduler(new ObservableScheduledExecutorService(executorLogger));
        this.pollingRange = pollingRange;
        return this;
    }

    private Period backoff(int step) {
        // The configured backoff function maps a step to a number that is cast to int and taken as
        // seconds.
        return Period.seconds((int) configuration.backoff().apply(step));
    }

    private Period backon(int step) {
        return Period.seconds((int) configuration.backon().apply(step));
    }
}
