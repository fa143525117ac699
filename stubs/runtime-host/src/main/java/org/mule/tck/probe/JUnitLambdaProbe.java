// Stand-in for the host test kit probe built from a lambda whose check may fail with an assertion.
package org.mule.tck.probe;

import java.util.concurrent.Callable;

public class JUnitLambdaProbe extends JUnitProbe {

  private final Callable<Boolean> probable;

  public JUnitLambdaProbe(Callable<Boolean> probable) {
    this.probable = probable;
  }

  @Override
  protected boolean test() throws Exception {
    return probable.call();
  }
}
