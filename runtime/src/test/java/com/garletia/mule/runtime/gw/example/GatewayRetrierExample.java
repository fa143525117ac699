package com.garletia.mule.runtime.gw.example;

import com.garletia.mule.runtime.gw.api.config.GatewayConfiguration;
import com.garletia.mule.runtime.gw.api.key.ApiKey;
import com.garletia.mule.runtime.gw.retry.BackoffRunnableRetrierFactory;
import com.garletia.mule.runtime.gw.retry.RunnableRetrier;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Does the host's part for the gateway's retries: hands the API tracking retrier (built by the gateway's retrier
 * factory, with the platform client's settings) a task that fails the given number of times before it succeeds, and
 * prints each run; the retrier backs off between the failures.
 *
 * Arguments: failures (default 1)
 */
public class GatewayRetrierExample {

  public static void main(String[] args) throws Exception {
    // A non-numeric argument throws NumberFormatException before anything is scheduled. With 0 the
    // first run succeeds and nothing is retried.
    int failures = args.length > 0 ? Integer.parseInt(args[0]) : 1;
    BackoffRunnableRetrierFactory factory = new BackoffRunnableRetrierFactory(new GatewayConfiguration());
    RunnableRetrier<ApiKey> retrier = factory.apiTrackerRetrier();
    AtomicInteger runs = new AtomicInteger();
    CountDownLatch done = new CountDownLatch(1);
    long start = System.currentTimeMillis();

    retrier.scheduleRetry(new ApiKey(1L), () -> {
      int run = runs.incrementAndGet();
      System.out.printf("run %d after %d ms%n", run, System.currentTimeMillis() - start);
      // Runs 1 to failures throw. With failures = 2, runs 1 and 2 fail and run 3 prints "succeeded
      // on run 3".
      if (run <= failures) {
        throw new IllegalStateException("platform not reachable");
      }
      done.countDown();
    });
    // Only a successful run releases the latch, so main keeps waiting for as long as the task
    // keeps failing.
    done.await();
    System.out.println("succeeded on run " + runs.get());
    // Reached only after a successful run.
    factory.dispose();
  }
}
