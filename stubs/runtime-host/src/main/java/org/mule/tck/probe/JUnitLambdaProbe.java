// Stand-in for the host test kit probe built from a lambda whose check may fail with an assertion.
package org.mule.tck.probe;

import java.util.concurrent.Callable;

public class JUnitLambdaProbe extends JUnitProbe {

  private final Callable<Boolean> probable;
  private String failureMessage;

  public JUnitLambdaProbe(Callable<Boolean> probable) {
    this.probable = probable;
  }

  @Override
  protected boolean test() throws Exception {
    return probable.call();
  }

  /** The given message, rather than the last failure, describes the probe. */
  public JUnitLambdaProbe(Callable<Boolean> probable, String failureMessage) {
    this(probable);
    this.failureMessage = failureMessage;
  }

  @Override
  public String describeFailure() {
    return failureMessage == null ? super.describeFailure() : failureMessage;
  }
}
