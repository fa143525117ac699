// Stand-in for the host test kit rule that cleans the logging state around a test: the events captured by the test
// logger factory (slf4j-test), when it is on the class path, are cleared before and after the test.
package org.mule.tck.junit4.rule;

import org.junit.rules.ExternalResource;

public class LogCleanup extends ExternalResource {

  @Override
  protected void before() {
    clear();
  }

  @Override
  protected void after() {
    clear();
  }

  private static void clear() {
    try {
      Class.forName("com.github.valfirst.slf4jtest.TestLoggerFactory").getMethod("clearAll").invoke(null);
    } catch (ClassNotFoundException e) {
      // no captured events to clear
    } catch (ReflectiveOperationException e) {
      throw new IllegalStateException(e);
    }
  }
}
