package com.garletia.anypoint.tests;

import org.mule.tck.probe.JUnitProbe;

/**
 * A probe satisfied once its assertions pass; while they fail, the last failure describes it.
 */
public class DescriptiveProbe extends JUnitProbe {

  private final Runnable assertions;

  public DescriptiveProbe(Runnable assertions) {
    this.assertions = assertions;
  }

  @Override
  protected boolean test() {
    assertions.run();
    return true;
  }
}
