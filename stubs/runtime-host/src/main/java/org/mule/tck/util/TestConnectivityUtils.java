// Stand-in for the host test kit helper that turns off the automatic connectivity test of
// connectors through a system property rule.
package org.mule.tck.util;

import org.mule.tck.junit4.rule.SystemProperty;

public final class TestConnectivityUtils {

  public static final String AUTOMATIC_TEST_CONNECTIVITY_PROPERTY = "doTestConnectivity";

  private TestConnectivityUtils() {}

  public static SystemProperty disableAutomaticTestConnectivity() {
    return new SystemProperty(AUTOMATIC_TEST_CONNECTIVITY_PROPERTY, "false");
  }
}
