// Stand-in for the host test kit rule that skips (assumption failure) the tests it wraps on a Java
// feature version above the given one.
package org.mule.tck.junit4.rule;

import org.junit.Assume;
import org.junit.rules.TestRule;
import org.junit.runner.Description;
import org.junit.runners.model.Statement;

public class JvmVersion implements TestRule {

  private final int maxVersion;

  private JvmVersion(int maxVersion) {
    this.maxVersion = maxVersion;
  }

  public static JvmVersion atMost(int version) {
    return new JvmVersion(version);
  }

  @Override
  public Statement apply(Statement base, Description description) {
    return new Statement() {

      @Override
      public void evaluate() throws Throwable {
        Assume.assumeTrue("Runs on Java " + maxVersion + " or lower", Runtime.version().feature() <= maxVersion);
        base.evaluate();
      }
    };
  }
}
