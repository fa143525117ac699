// Stand-in for the host test kit probe whose test may fail with an assertion; the last failure describes it.
package org.mule.tck.probe;

public abstract class JUnitProbe implements Probe {

  private Throwable lastFailure;

  protected abstract boolean test() throws Exception;

  @Override
  public final boolean isSatisfied() {
    try {
      return test();
    } catch (Exception | AssertionError e) {
      lastFailure = e;
      return false;
    }
  }

  @Override
  public String describeFailure() {
    return lastFailure == null ? "probe not satisfied" : lastFailure.toString();
  }
}
