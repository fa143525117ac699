// Stand-in for the host test kit prober: polls a probe until it is satisfied or the timeout passes.
package org.mule.tck.probe;

public class PollingProber {

  private final long timeoutMillis;
  private final long pollDelayMillis;

  public PollingProber(long timeoutMillis, long pollDelayMillis) {
    this.timeoutMillis = timeoutMillis;
    this.pollDelayMillis = pollDelayMillis;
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
