package com.garletia.mule.runtime.gw.retry;

import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.is;

import com.garletia.mule.runtime.gw.api.config.GatewayConfiguration;
import com.garletia.mule.runtime.gw.api.key.ApiKey;
import com.garletia.mule.runtime.gw.backoff.configuration.BackoffConfiguration;
import com.garletia.mule.runtime.gw.backoff.configuration.BackoffConfigurationSupplier;
import com.garletia.mule.runtime.gw.backoff.scheduler.factory.VariableExecutorBackoffSchedulerFactory;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;

import org.junit.After;
import org.junit.Test;

/**
 * A retrier that gives up a failing task only when a newer one waits for its key (as the policy set deployment one is
 * built) keeps running a failing task, backing off, until it succeeds. Backoff steps of one second keep the test short.
 */
public class BackoffRunnableRetrierRunTestCase {

  private final GatewayConfiguration configuration = new GatewayConfiguration();
  private final BackoffRunnableRetrier<ApiKey> retrier = new BackoffRunnableRetrier.Builder<ApiKey>("test-retrier", configuration)
      .retryUntilNewSchedule()
      .configurationSupplier(new BackoffConfigurationSupplier() {

        @Override
        public BackoffConfiguration forScheduleOnce(GatewayConfiguration gatewayConfiguration) {
          // Every backoff step is one second, so a retry comes well within the waits below.
          return new BackoffConfiguration.Builder(gatewayConfiguration).backoff(1, 1, 1, Function.identity()).fastRecovery().build();
        }
      })
      .scheduler(new VariableExecutorBackoffSchedulerFactory(), BackoffRunnableRetrier.zeroDelayOnScheduling())
      .build();

  @After
  public void tearDown() {
    // JUnit builds a new test instance, and so a new retrier, for each test; disposing it keeps
    // one test's retries from running during the next.
    retrier.dispose();
  }

  @Test
  public void failingTaskRetriedUntilItSucceeds() throws Exception {
    AtomicInteger runs = new AtomicInteger();
    CountDownLatch done = new CountDownLatch(1);

    retrier.scheduleRetry(new ApiKey(1L), () -> {
      // Fails on the first run only, so exactly two runs are expected: one failure, then one
      // success after a single backoff step.
      if (runs.incrementAndGet() < 2) {
        throw new IllegalStateException("platform not reachable");
      }
      done.countDown();
    });

    // 20 seconds leaves room for many one-second backoff steps.
    assertThat(done.await(20, TimeUnit.SECONDS), is(true));
    assertThat(runs.get(), is(2));
  }

  @Test
  public void newTaskForKeyReplacesFailingOne() throws Exception {
    AtomicInteger failing = new AtomicInteger();
    CountDownLatch done = new CountDownLatch(1);
    ApiKey key = new ApiKey(2L);
    CountDownLatch failedOnce = new CountDownLatch(1);

    retrier.scheduleRetry(key, () -> {
      failing.incrementAndGet();
      failedOnce.countDown();
      throw new IllegalStateException("fails");
    });
    // Waiting for a failure makes the second schedule meet a task that is already retrying, not
    // one that has not yet run.
    assertThat(failedOnce.await(10, TimeUnit.SECONDS), is(true));
    retrier.scheduleRetry(key, done::countDown);

    assertThat(done.await(20, TimeUnit.SECONDS), is(true));
    // Count taken once the replacing task has run; any later rise would mean the failing task is
    // still being retried.
    int failedRuns = failing.get();
    // 2.5 s spans two one-second backoff steps, so a failing task still scheduled would have run
    // again.
    Thread.sleep(2500);
    assertThat(failing.get(), is(failedRuns));
  }
}
