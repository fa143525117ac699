package com.garletia.anypoint.tests;

import org.mule.tck.probe.JUnitProbe;

/**
 * A probe satisfied once its assertion passes; while polling fails, the last assertion error describes the failure.
 */
public class DescriptiveProbe extends JUnitProbe {

  private final Runnable assertion;

  public DescriptiveProbe(Runnable assertion) {
    this.assertion = assertion;
  }

  @Override
  protected boolean test() {
    // The assertion signals failure by throwing; returning true means it ran through without
    // error.
    assertion.run();
    return true;
  }
}
