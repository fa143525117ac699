// Stand-in for the host test kit prober: polls a probe until it is satisfied or the timeout passes.
package org.mule.tck.probe;

public class PollingProber implements Prober {

  public static final long DEFAULT_TIMEOUT = 10000;
  public static final long DEFAULT_POLLING_INTERVAL = 100;

  private final long timeoutMillis;
  private final long pollDelayMillis;

  public PollingProber(long timeoutMillis, long pollDelayMillis) {
    this.timeoutMillis = timeoutMillis;
    this.pollDelayMillis = pollDelayMillis;
  }

  /** Polls the condition every pollDelayMillis until it holds, failing after timeoutMillis. */
  public static void probe(long timeoutMillis, long pollDelayMillis, java.util.concurrent.Callable<Boolean> condition) {
    probe(timeoutMillis, pollDelayMillis, condition, () -> "Condition not met within " + timeoutMillis + " ms");
  }

  public static void probe(java.util.concurrent.Callable<Boolean> condition) {
    probe(DEFAULT_TIMEOUT, DEFAULT_POLLING_INTERVAL, condition);
  }

  public static void probe(java.util.concurrent.Callable<Boolean> condition,
                           java.util.function.Supplier<String> failureDescription) {
    probe(DEFAULT_TIMEOUT, DEFAULT_POLLING_INTERVAL, condition, failureDescription);
  }

  /** A condition that throws, or fails an assertion, counts as not met yet. */
  public static void probe(long timeoutMillis, long pollDelayMillis, java.util.concurrent.Callable<Boolean> condition,
                           java.util.function.Supplier<String> failureDescription) {
    new PollingProber(timeoutMillis, pollDelayMillis).check(new Probe() {

      @Override
      public boolean isSatisfied() {
        try {
          return condition.call();
        } catch (Exception | AssertionError e) {
          return false;
        }
      }

      @Override
      public String describeFailure() {
        return failureDescription.get();
      }
    });
  }

  @Override
  public void check(Probe probe) {
    long deadline = System.currentTimeMillis() + timeoutMillis;
    while (!probe.isSatisfied()) {
      if (System.currentTimeMillis() > deadline) {
        throw new AssertionError(probe.describeFailure());
      }
      try {
        Thread.sleep(pollDelayMillis);
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
        throw new AssertionError("Interrupted while polling", e);
      }
    }
  }
}
