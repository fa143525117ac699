// Stand-in for the host test kit probe made of a lambda that may fail with an assertion; the last
// failure, or the given message, describes it.
package org.mule.tck.probe;

import java.util.concurrent.Callable;

public class JUnitLambdaProbe extends JUnitProbe {

  private final Callable<Boolean> test;
  private final String failureMessage;

  public JUnitLambdaProbe(Callable<Boolean> test) {
    this(test, null);
  }

  public JUnitLambdaProbe(Callable<Boolean> test, String failureMessage) {
    this.test = test;
    this.failureMessage = failureMessage;
  }

  @Override
  protected boolean test() throws Exception {
    return test.call();
  }

  @Override
  public String describeFailure() {
    return failureMessage == null ? super.describeFailure() : failureMessage;
  }
}
