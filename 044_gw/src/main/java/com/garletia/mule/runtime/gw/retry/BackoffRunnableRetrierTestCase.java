/*
 * Tests a retrier that runs runnables per key on a backoff scheduler and keeps each key's later
 * runnables queued until the current one stops failing. The scheduler factory wraps an observable
 * executor that only records scheduled tasks, so each test drives time by running recorded tasks
 * by index through retryTask. A mock logger swapped into the retrier after construction captures
 * the trace lines compared against the TraceLine builders. Reflection on the private "scheduler"
 * and "runnables" fields checks whether the retrier is still alive or has disposed itself.
 */
package com.garletia.mule.runtime.gw.retry;

import static com.garletia.anypoint.tests.logger.MockLogger.aNumber;
import static com.garletia.anypoint.tests.logger.MockLogger.instanceOf;
import static java.util.Arrays.asList;
import static org.hamcrest.Matchers.hasSize;
import static org.hamcrest.Matchers.nullValue;
import static org.hamcrest.core.Is.is;
import static org.junit.Assert.assertThat;
import static org.junit.rules.ExpectedException.none;
import static org.mockito.Mockito.doThrow;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.verifyNoMoreInteractions;
import static org.mockito.Mockito.verifyZeroInteractions;

import com.garletia.anypoint.tests.logger.MockLogger;
import com.garletia.anypoint.tests.logger.TraceLine;
import com.garletia.anypoint.tests.scheduler.ObservableScheduledExecutorService;
import com.garletia.anypoint.tests.scheduler.observer.RunnableLoggerObserver;
import com.garletia.mule.runtime.gw.api.config.GatewayConfiguration;
import com.garletia.mule.runtime.gw.api.time.period.Period;
import com.garletia.mule.runtime.gw.backoff.scheduler.BackoffScheduler;
import com.garletia.mule.runtime.gw.backoff.scheduler.configuration.FastRecoveryConfiguration;
import com.garletia.mule.runtime.gw.backoff.scheduler.configuration.SchedulingConfiguration;
import com.garletia.mule.runtime.gw.backoff.scheduler.factory.FixedExecutorBackoffSchedulerFactory;
import com.garletia.mule.runtime.gw.backoff.scheduler.factory.VariableExecutorBackoffSchedulerFactory;
import com.garletia.mule.runtime.gw.reflection.Inspector;
import com.garletia.mule.runtime.gw.reflection.VariableOverride;
import com.garletia.mule.runtime.gw.retry.exception.RunnableRetrierException;
import com.garletia.mule.runtime.gw.retry.runnable.RetrierRunnable;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;
import java.util.stream.IntStream;

import org.hamcrest.Matchers;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExpectedException;
import org.mule.runtime.core.api.util.concurrent.NamedThreadFactory;
import org.mule.tck.junit4.AbstractMuleTestCase;
import org.mule.tck.junit4.rule.SystemProperty;

public class BackoffRunnableRetrierTestCase extends AbstractMuleTestCase
{

    /**
     * Two distinct keys, used to show that runnables under different keys get their own scheduled
     * tasks while sharing one scheduler.
     */
    public static final String KEY = "key";
    public static final String ANOTHER_KEY = "another-key";

    /**
     * Must match the literal thread-pool name expected by schedulerCreatedLog and the
     * NamedThreadFactory name read in schedulersThreadHasNamed.
     */
    private static final String THREAD_NAME = "super-thread-name";

    /**
     * Set for the whole class, before any retrier or GatewayConfiguration is built, so every test
     * sees the same value.
     */
    @ClassRule
    public static SystemProperty frequency = new SystemProperty("anypoint.platform.initialization_retry_freq", "1");

    @Rule
    public ExpectedException thrown = none();

    private RunnableRetrier<String> runnableRetrier;
    /**
     * Shared recorder behind every observable executor made in a test; its task list keeps growing
     * across retrier disposals, so indices passed to retryTask count every schedule since setUp.
     */
    private RunnableLoggerObserver executorLogger;
    private Runnable stableRunnable;
    private Runnable failingRunnable;
    private Runnable runnableThatFailsOnce;
    private MockLogger logger;
    private GatewayConfiguration gatewayConfiguration;


    @Before
    public void setUp()
    {
        // The retrier must exist before overrideLogger, which swaps the logger inside that exact
        // instance; tests that rebuild runnableRetrier later log to the real logger, so they
        // assert no log lines.
        retrierWithMockScheduler();
        overrideLogger();
    }

    private void retrierWithMockScheduler()
    {
        executorLogger = new RunnableLoggerObserver();
        stableRunnable = stableRunnable();
        failingRunnable = failingRunnable();
        runnableThatFailsOnce = runnableThatFailsOnce();
        gatewayConfiguration = new GatewayConfiguration();
        createBackoffWhileFailsRetrier(BackoffRunnableRetrier.delayInitialScheduling(gatewayConfiguration));
    }

    @Test
    public void schedulersThreadHasNamed()
    {
        // Uses the variable-executor factory rather than the observable one so a real executor
        // with its own thread factory is created.
        runnableRetrier = new BackoffRunnableRetrier.Builder(THREAD_NAME, gatewayConfiguration)
                .scheduler(regularScheduler(), BackoffRunnableRetrier.delayInitialScheduling(gatewayConfiguration))
                .build();
        // A no-op is scheduled first because the scheduler is only created on the first
        // scheduleRetry, as the creation log shows; before that the inspected path has no
        // scheduler to read.
        runnableRetrier.scheduleRetry("someKey", () -> {});
        NamedThreadFactory namedThreadFactory = new Inspector(runnableRetrier).read("scheduler.executorService.threadFactory");

        assertThat(namedThreadFactory.getName(), is(THREAD_NAME));
    }

    @Test
    public void retrierWorksWithFastRecoveryConfiguration()
    {
        // build() itself must throw, because the supplier yields a configuration that is not a
        // fast-recovery one; no runnable is ever scheduled.
        thrown.expect(RunnableRetrierException.class);
        thrown.expectMessage("Backoff configuration should be one of fast recovery.");

        runnableRetrier = new BackoffRunnableRetrier.Builder(THREAD_NAME, gatewayConfiguration)
                // the runnable retrier wont work with this backoff configuration supplier
                .configurationSupplier(new FaultyBackoffConfigurationSupplier())
                .scheduler(regularScheduler(), BackoffRunnableRetrier.delayInitialScheduling(gatewayConfiguration))
                .build();
    }

    @Test
    public void retrierDisposedAfterSuccessfulRetry()
    {
        runnableRetrier.scheduleRetry(KEY, stableRunnable);
        retryTask(0).run();

        verify(stableRunnable).run();
        // One recorded task: success does not reschedule, and with no other runnables queued the
        // retrier shuts its executor down and clears its state.
        assertThat(executorLogger.scheduledTasks(), hasSize(1));
        assertRetrierDisposed(KEY);
        assertThat(logger.lines(), hasSize(4));
        assertThat(logger.lines().get(0), is(schedulerCreatedLog()));
        assertThat(logger.lines().get(1), is(runnableScheduledLog()));
        assertThat(logger.lines().get(2), is(stableRunnableLog()));
        assertThat(logger.lines().get(3), is(schedulerDisposeLog()));
    }

    @Test
    public void retrierNotDisposedAfterFailedRetry()
    {
        Runnable runnable = failingRunnable();
        runnableRetrier.scheduleRetry(KEY, runnable);

        executeRetryRange(0, 10);

        verify(runnable, times(10)).run();
        // Eleven tasks for ten runs: the initial schedule plus one reschedule after each of the
        // ten failures, leaving one task still pending.
        assertThat(executorLogger.scheduledTasks(), hasSize(11));
        // The failing runnable is still the single entry held for KEY.
        assertRetrierAlive(1, KEY);
        // Twelve lines: creation, first schedule, then one "remains unstable" line per failed run.
        assertThat(logger.lines(), hasSize(12));
        assertThat(logger.lines().get(0), is(schedulerCreatedLog()));
        assertThat(logger.lines().get(1), is(runnableScheduledLog()));
        IntStream.range(2, 12).forEach(i -> assertThat(logger.lines().get(i), is(unstableRunnableLog())));
    }

    @Test
    public void retrierDisposedAfterRetryWithError()
    {
        // An Error, unlike the RuntimeException of failingRunnable, is not retried: the runnable
        // is dropped after one run and the retrier disposes with no reschedule.
        Runnable runnable = errorRunnable();
        runnableRetrier.scheduleRetry(KEY, runnable);

        assertThat(executorLogger.scheduledTasks(), hasSize(1));
        retryTask(0).run();

        verify(runnable).run();
        assertThat(executorLogger.scheduledTasks(), hasSize(1));
        assertRetrierDisposed(KEY);
        assertThat(logger.lines(), hasSize(4));
        assertThat(logger.lines().get(0), is(schedulerCreatedLog()));
        assertThat(logger.lines().get(1), is(runnableScheduledLog()));
        assertThat(logger.lines().get(2), is(abortedRunnableLog()));
        assertThat(logger.lines().get(3), is(schedulerDisposeLog()));
    }

    @Test
    public void retrierDisposedMultipleRunnables()
    {
        Runnable anotherStableRunnable = stableRunnable();

        runnableRetrier.scheduleRetry(KEY, stableRunnable);
        runnableRetrier.scheduleRetry(KEY, anotherStableRunnable);
        retryTask(0).run();
        retryTask(1).run();

        verify(stableRunnable).run();
        verify(anotherStableRunnable).run();
        assertRetrierDisposed(KEY);
        assertThat(logger.lines(), hasSize(7));
        assertThat(logger.lines().get(0), is(schedulerCreatedLog()));
        assertThat(logger.lines().get(1), is(runnableScheduledLog()));
        assertThat(logger.lines().get(2), is(runnableQueuedLog(KEY)));
        assertThat(logger.lines().get(3), is(stableRunnableLog()));
        assertThat(logger.lines().get(4), is(runnableScheduledLog()));
        assertThat(logger.lines().get(5), is(stableRunnableLog()));
        assertThat(logger.lines().get(6), is(schedulerDisposeLog()));
    }

    @Test
    public void retrierNotDisposedWhenOneOfMultipleRunnablesFail()
    {
        Runnable runnable = stableRunnable();
        Runnable runnable2 = failingRunnable();

        runnableRetrier.scheduleRetry(KEY, runnable);
        runnableRetrier.scheduleRetry(KEY, runnable2);
        retryTask(0).run();
        retryTask(1).run();

        verify(runnable).run();
        verify(runnable2).run();
        // Task 0 runs the stable runnable, task 1 the queued failing one, and task 2 is its
        // reschedule, so three tasks and the failing runnable stays queued.
        assertThat(executorLogger.scheduledTasks(), hasSize(3));
        assertRetrierAlive(1, KEY);
    }

    @Test
    public void forceExternalDispose()
    {
        runnableRetrier.scheduleRetry(KEY, failingRunnable);
        executeRetryRange(0, 10);
        // Disposes while a task is still pending; the thirteenth log line is the dispose trace
        // after the twelve from the retry loop.
        runnableRetrier.dispose();

        assertRetrierDisposed(KEY);
        assertThat(logger.lines(), hasSize(13));
        assertThat(logger.lines().get(0), is(schedulerCreatedLog()));
        assertThat(logger.lines().get(1), is(runnableScheduledLog()));
        IntStream.range(2, 12).forEach(i -> assertThat(logger.lines().get(i), is(unstableRunnableLog())));
        assertThat(logger.lines().get(12), is(schedulerDisposeLog()));
    }

    @Test
    public void onlyOneTaskScheduledAtATime()
    {
        runnableRetrier.scheduleRetry(KEY, failingRunnable);
        runnableRetrier.scheduleRetry(KEY, stableRunnable);

        // The second scheduleRetry on a busy key only queues, so the executor sees a single task.
        assertThat(executorLogger.scheduledTasks(), hasSize(1));
    }

    @Test
    public void whileTaskFailsSecondWontBeScheduled()
    {
        runnableRetrier.scheduleRetry(KEY, failingRunnable);
        runnableRetrier.scheduleRetry(KEY, stableRunnable);

        executeRetryRange(0, 10);

        verify(failingRunnable, times(10)).run();
        // While the head of the queue keeps failing, every recorded task is its reschedule, so the
        // queued stable runnable is never reached.
        verifyZeroInteractions(stableRunnable);
    }

    @Test
    public void secondTaskGetsScheduledAfterFirstSucceeds()
    {
        runnableRetrier.scheduleRetry(KEY, runnableThatFailsOnce);
        runnableRetrier.scheduleRetry(KEY, stableRunnable);

        retryTask(0).run();
        retryTask(1).run();
        retryTask(2).run();

        // Task 0 fails and is rescheduled as task 1, task 1 succeeds and schedules the queued
        // stable runnable as task 2.
        assertThat(executorLogger.scheduledTasks(), hasSize(3));

        verify(runnableThatFailsOnce, times(2)).run();
        verify(stableRunnable).run();
    }

    @Test
    public void secondTaskGetsScheduledAfterFirstCrashes()
    {
        Runnable errorRunnable = errorRunnable();

        runnableRetrier.scheduleRetry(KEY, errorRunnable);
        runnableRetrier.scheduleRetry(KEY, stableRunnable);

        retryTask(0).run();
        retryTask(1).run();

        // The crash on task 0 schedules no retry; the queued stable runnable becomes task 1, so
        // two tasks in total.
        assertThat(executorLogger.scheduledTasks(), hasSize(2));

        verify(errorRunnable).run();
        verify(stableRunnable).run();
    }

    @Test
    public void tasksAreScheduledAfterTaskCrashes()
    {
        Runnable errorRunnable = errorRunnable();
        runnableRetrier.scheduleRetry(KEY, errorRunnable);
        retryTask(0).run();

        assertThat(executorLogger.scheduledTasks(), hasSize(1));
        verify(errorRunnable).run();
        // Four lines: creation, schedule, the aborted trace and the dispose trace, since the crash
        // left no work.
        assertThat(logger.lines(), hasSize(4));

        // Clearing the captured lines lets the second half count only what the retrier logs after
        // it was disposed.
        logger.lines().clear();
        runnableRetrier.scheduleRetry(KEY, stableRunnable);
        // Index 1 because the executor recorder kept task 0 from before the disposal.
        retryTask(1).run();

        verify(stableRunnable).run();
        assertThat(executorLogger.scheduledTasks(), hasSize(2));
        // Four lines again, showing the disposed retrier builds a new scheduler and runs to
        // completion on the next scheduleRetry.
        assertThat(logger.lines(), hasSize(4));
    }

    @Test
    public void taskCanBeScheduledByKey()
    {
        //Schedule run on a first key
        runnableRetrier.scheduleRetry(ANOTHER_KEY, failingRunnable);

        //Run on a second key
        runnableRetrier.scheduleRetry(KEY, stableRunnable);

        // Different keys do not queue behind each other, so each gets its own task immediately,
        // and nothing runs until a task is run by hand.
        assertThat(executorLogger.scheduledTasks(), hasSize(2));
        verifyZeroInteractions(failingRunnable);
        verifyZeroInteractions(stableRunnable);
        // A single creation line for two keys: both share one scheduler.
        assertThat(logger.lines(), hasSize(3));
        assertThat(logger.lines().get(0), is(schedulerCreatedLog()));
        assertThat(logger.lines().get(1), is(runnableScheduledLog()));
        assertThat(logger.lines().get(2), is(runnableScheduledLog()));
    }

    @Test
    public void tasksWithDifferentKeysAreExecutedIndependently()
    {
        //Schedule run on a first key
        runnableRetrier.scheduleRetry(ANOTHER_KEY, failingRunnable);

        //Run on a second key
        runnableRetrier.scheduleRetry(KEY, stableRunnable);

        retryTask(0).run();
        retryTask(1).run();

        // The failure on ANOTHER_KEY reschedules as task 2 without holding up the stable runnable
        // on KEY, giving three tasks.
        assertThat(executorLogger.scheduledTasks(), hasSize(3));
        verify(failingRunnable).run();
        verify(stableRunnable).run();
    }

    @Test
    public void automaticDisposeWhenAllKeysAreSuccessfullyProcessed()
    {
        //Schedule run on a first key
        runnableRetrier.scheduleRetry(ANOTHER_KEY, runnableThatFailsOnce);

        //Run on a second key
        runnableRetrier.scheduleRetry(KEY, stableRunnable);

        // Task 0 fails and reschedules as task 2, task 1 finishes KEY, task 2 succeeds; the
        // retrier disposes only after both keys are empty.
        executeRetryRange(0, 3);

        assertThat(executorLogger.scheduledTasks(), hasSize(3));
        verify(runnableThatFailsOnce, times(2)).run();
        verify(stableRunnable).run();
        assertRetrierDisposed(KEY, ANOTHER_KEY);
    }

    @Test
    public void disposeWithoutAddingTaskDoesNotRaiseException()
    {
        runnableRetrier.dispose();
        // Disposing before anything was scheduled must not throw and leaves no scheduler behind.
        assertThat("Retrier scheduler is not null", retrierScheduler(), nullValue());
    }

    @Test
    public void addStableRunnablesWhileRunning()
    {
        Runnable anotherRunnable = stableRunnable();
        Runnable aThirdRunnable = stableRunnable();
        Runnable aFourthRunnable = stableRunnable();

        //Start the first stable runnable
        runnableRetrier.scheduleRetry(KEY, stableRunnable);
        // This run empties KEY, so the retrier disposes here; the next scheduleRetry starts over
        // with a new scheduler.
        retryTask(0).run();
        verify(stableRunnable).run();
        verifyZeroInteractions(anotherRunnable, aThirdRunnable, aFourthRunnable);

        //Add two runnables to the queue
        runnableRetrier
                .scheduleRetry(KEY, anotherRunnable)
                .scheduleRetry(KEY, aThirdRunnable);

        //Run two new runnables
        retryTask(1).run();
        // Task 2 is the queued runnable, scheduled once task 1 reported stable.
        retryTask(2).run();

        //Verify the two new runnables have been called once and the fourth runnable not at all
        verifyNoMoreInteractions(stableRunnable);
        verify(anotherRunnable).run();
        verify(aThirdRunnable).run();
        verifyZeroInteractions(aFourthRunnable);
        //Add the fourth runnable
        runnableRetrier.scheduleRetry(KEY, aFourthRunnable);

        //Verify the fourth runnable has been called and the others not again
        retryTask(3).run();
        verifyNoMoreInteractions(stableRunnable, anotherRunnable, aThirdRunnable);
        verify(aFourthRunnable).run();

        //Verify the retrier has been finished
        assertRetrierDisposed(KEY);
    }

    @Test
    public void multipleFailingRunnablesOverDifferentKeys()
    {
        Runnable stableRunnableKey0 = stableRunnable();
        Runnable failingRunnableKey0 = failingRunnable();

        Runnable runnableThatRecoversKey1 = runnableThatFailsOnce();
        Runnable failingRunnableKey1 = failingRunnable();

        Runnable failingRunnableKey2 = failingRunnable();

        Runnable stableRunnableKey3 = stableRunnable();

        // Initial tasks: key "0" stable is task 0, key "1" fails-once is task 1, key "2" failing
        // is task 2, key "3" stable is task 3; the other two runnables are queued behind keys "0"
        // and "1".
        runnableRetrier.scheduleRetry("0", stableRunnableKey0)
                       .scheduleRetry("0", failingRunnableKey0)
                       .scheduleRetry("1", runnableThatRecoversKey1)
                       .scheduleRetry("1", failingRunnableKey1)
                       .scheduleRetry("2", failingRunnableKey2)
                       .scheduleRetry("3", stableRunnableKey3);

        // Tasks 0 to 5 finish keys "0" and "3"'s stable runnables; task 4 is key "0"'s queued
        // failing runnable, and task 5 is key "1"'s retry, which succeeds.
        executeRetryRange(0, 6);
        verify(stableRunnableKey0).run();
        verify(stableRunnableKey3).run();

        executeRetryRange(6, 10);
        // Runs twice: fails on task 1, succeeds on task 5, which then schedules key "1"'s failing
        // runnable as task 8.
        verify(runnableThatRecoversKey1, times(2)).run();

        executeRetryRange(10, 40);
        // From task 9 the three failing keys rotate, key "2" at 9 and 12, key "0" at 10, key "1"
        // at 11; key "0" also ran at tasks 4 and 7, giving 2 + 10 = 12, key "1" 1 + 10 = 11, key
        // "2" 3 + 10 = 13.
        verify(failingRunnableKey0, times(12)).run();
        verify(failingRunnableKey1, times(11)).run();
        verify(failingRunnableKey2, times(13)).run();

        verifyNoMoreInteractions(
                stableRunnableKey0,
                failingRunnableKey0,
                runnableThatRecoversKey1,
                failingRunnableKey1,
                failingRunnableKey2,
                stableRunnableKey3
        );
    }

    @Test
    public void retrierCanBeConfiguredToDiscardWhenNewRunnableArrives()
    {
        // retryUntilNewSchedule changes the same-key rule of whileTaskFailsSecondWontBeScheduled:
        // there the later runnable never runs while the first fails, while here the key completes
        // and the retrier disposes after three tasks.
        runnableRetrier = new BackoffRunnableRetrier.Builder(THREAD_NAME, gatewayConfiguration)
                .retryUntilNewSchedule()
                .scheduler(observableScheduler(), BackoffRunnableRetrier.delayInitialScheduling(gatewayConfiguration))
                .build();

        runnableRetrier.scheduleRetry(KEY, failingRunnable);

        retryTask(0).run();
        runnableRetrier.scheduleRetry(KEY, stableRunnable);
        retryTask(1).run();
        retryTask(2).run();

        assertThat(executorLogger.scheduledTasks(), hasSize(3));
        assertRetrierDisposed(KEY);
    }

    @Test
    public void initialDelayIsConfigurable()
    {
        createBackoffWhileFailsRetrier(BackoffRunnableRetrier.zeroDelayOnScheduling());

        runnableRetrier.scheduleRetry(KEY, stableRunnable());

        // With zero delay on scheduling, the first recorded task has a 0 ms delay instead of the
        // delayed default from setUp.
        assertThat(executorLogger.scheduledTasks().get(0).delay(), is(0L));
    }

    private void createBackoffWhileFailsRetrier(SchedulingConfiguration schedulingConfiguration)
    {
        runnableRetrier = new BackoffRunnableRetrier.Builder(THREAD_NAME, gatewayConfiguration)
                .scheduler(observableScheduler(), schedulingConfiguration)
                .build();
    }

    private FixedExecutorBackoffSchedulerFactory observableScheduler()
    {
        // Every call wraps a new executor around the same executorLogger, so tasks from rebuilt
        // retriers land in one recorded list.
        return observableScheduler(new ObservableScheduledExecutorService(executorLogger));
    }

    private FixedExecutorBackoffSchedulerFactory observableScheduler(ScheduledExecutorService executorService)
    {
        return new FixedExecutorBackoffSchedulerFactory(executorService);
    }

    private VariableExecutorBackoffSchedulerFactory regularScheduler()
    {
        return new VariableExecutorBackoffSchedulerFactory();
    }

    private void executeRetryRange(int startInclusive, int endExclusive)
    {
        // Runs recorded tasks in order; a task run here may append further tasks, which later
        // indices in the range then pick up.
        IntStream.range(startInclusive, endExclusive).forEach(i -> retryTask(i).run());
    }

    private Runnable retryTask(int i)
    {
        // Runs only what was recorded; the executor never runs tasks itself, so nothing happens
        // between scheduling and this call.
        return executorLogger.scheduledTasks().get(i).runnable();
    }

    private Runnable stableRunnable()
    {
        return mock(Runnable.class);
    }

    private Runnable failingRunnable()
    {
        Runnable mock = mock(Runnable.class);
        // Throws on every call, so the retrier always sees a failure and keeps rescheduling.
        doThrow(new RuntimeException()).when(mock).run();

        return mock;
    }

    private Runnable errorRunnable()
    {
        Runnable mock = mock(Runnable.class);
        // InternalError is an Error rather than an Exception, which the retrier treats as an abort
        // instead of a failure to retry.
        doThrow(new InternalError()).when(mock).run();

        return mock;
    }

    private Runnable runnableThatFailsOnce()
    {
        Runnable mock = mock(Runnable.class);
        // First call throws, every later call succeeds, giving a runnable that needs exactly one
        // retry.
        doThrow(new RuntimeException())
                .doNothing()
                .when(mock).run();

        return mock;
    }

    private void assertRetrierAlive(int amountOfScheduledTasks, String key)
    {
        assertThat("Retrier scheduler is null", retrierScheduler(), Matchers.notNullValue());
        // Counts the runnables still held for the key, including the one whose task is pending.
        assertThat("Scheduled tasks error", scheduledRunnables(key), hasSize(amountOfScheduledTasks));
    }

    private void assertRetrierDisposed(String... keys)
    {
        // Disposal must both shut down the executor and null the scheduler field; each key's map
        // entry must also be gone, not just empty.
        assertThat("Scheduler has not been shutdown", executorLogger.isShutdown(), is(true));
        assertThat("Retrier scheduler is not null", retrierScheduler(), nullValue());

        asList(keys).forEach(key ->
                assertThat("There are still scheduled runnables", scheduledRunnables(key), nullValue())
        );
    }

    private BackoffScheduler retrierScheduler()
    {
        return (BackoffScheduler) new Inspector(runnableRetrier).read("scheduler");
    }

    private List<Runnable> scheduledRunnables(String key)
    {
        // The unchecked cast relies on the private field's runtime type; a key with no entry
        // returns null, which assertRetrierDisposed expects.
        Map<String, List<Runnable>> runnables =
                (Map<String, List<Runnable>>) new Inspector(runnableRetrier).read("runnables");

        return runnables.get(key);
    }

    private void overrideLogger()
    {
        logger = new MockLogger();
        // Replaces the logger inside the current runnableRetrier only; a retrier built afterwards
        // keeps its own logger.
        VariableOverride.overrideLogger().in(runnableRetrier).with(logger);
    }

    private TraceLine schedulerDisposeLog()
    {
        // aNumber() matches any numeric identifier in the placeholder, since scheduler and
        // runnable ids vary per run.
        return new TraceLine("Disposing BackoffScheduler {}", aNumber());
    }

    private TraceLine stableRunnableLog()
    {
        return new TraceLine("BackoffRunnable {} is now stable, it will be removed. Inner runnable {} has been dropped.",
                instanceOf(RetrierRunnable.class), aNumber());
    }

    private TraceLine abortedRunnableLog()
    {
        return new TraceLine("BackoffRunnable {} finished with error, it will be dropped and removed from the queue.",
                instanceOf(RetrierRunnable.class)
        );
    }

    private TraceLine runnableScheduledLog()
    {
        // The expected configuration is built from fixed periods and compared by value against
        // what the retrier logs when scheduling.
        return new TraceLine("Scheduling runnable {} in BackoffRunnable {} with configuration {}.", aNumber(),
                instanceOf(RetrierRunnable.class),
                SchedulingConfiguration.configuration(Period.millis(1000L), Period.millis(0L)));
    }

    private TraceLine schedulerCreatedLog()
    {
        // The factory is logged by simple class name, so this only matches retriers built with the
        // fixed-executor factory.
        return new TraceLine("BackoffScheduler {} created using factory {}. Thread pool will be {}.",
                aNumber(), FixedExecutorBackoffSchedulerFactory.class.getSimpleName(),
                "super-thread-name");
    }

    private TraceLine unstableRunnableLog()
    {
        // Matches by type only: each retry logs the fast-recovery configuration it will use next,
        // whatever its values.
        return new TraceLine("BackoffRunnable {} remains unstable, it will be retried with configuration {}.",
                instanceOf(RetrierRunnable.class), instanceOf(FastRecoveryConfiguration.class));
    }

    private TraceLine runnableQueuedLog(String key)
    {
        // The key is matched literally, the queued runnable's identifier by any number.
        return new TraceLine("There is a runnable running for key {}. Runnable {} will be queued.", key, aNumber());
    }
}
