// Stand-in for the host test kit prober: polls a probe until it is satisfied or the timeout passes.
package org.mule.tck.probe;

public class PollingProber {

  private final long timeoutMillis;
  private final long pollDelayMillis;

  public PollingProber(long timeoutMillis, long pollDelayMillis) {
    this.timeoutMillis = timeoutMillis;
    this.pollDelayMillis = pollDelayMillis;
  }

  /** Polls the condition every pollDelayMillis until it holds, failing after timeoutMillis. */
  public static void probe(long timeoutMillis, long pollDelayMillis, java.util.concurrent.Callable<Boolean> condition) {
    new PollingProber(timeoutMillis, pollDelayMillis).check(new Probe() {

      @Override
      public boolean isSatisfied() {
        try {
          return condition.call();
        } catch (Exception e) {
          return false;
        }
      }

      @Override
      public String describeFailure() {
        return "Condition not met within " + timeoutMillis + " ms";
      }
    });
  }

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
