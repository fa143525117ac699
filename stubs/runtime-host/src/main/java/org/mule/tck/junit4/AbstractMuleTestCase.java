// Stand-in for the host test kit base test class.
package org.mule.tck.junit4;

public abstract class AbstractMuleTestCase {

  /** Seconds a test may take (system property mule.test.timeoutSecs, default 60); subclasses override it. */
  protected int getTimeoutSystemProperty() {
    return Integer.getInteger("mule.test.timeoutSecs", 60);
  }

  /** Seconds a test may take; subclasses override it. */
  public int getTestTimeoutSecs() {
    // This stub never enforces the limit, unlike the host's base test class, which times each test
    // out after it.
    return getTimeoutSystemProperty();
  }
}
