/*
 * A shared base for the poller tests. It clears the outage status code and backoff system
 * properties before and after each test, so values set in one test cannot leak into another, and
 * supplies the expected default backoff and backon functions.
 */
package com.garletia.mule.runtime.gw.deployment.pollers;

import static java.lang.System.clearProperty;

import com.garletia.mule.runtime.gw.backoff.function.BoundedExponentialFunction;
import com.garletia.mule.runtime.gw.backoff.function.Round;
import com.garletia.mule.runtime.gw.backoff.function.dispersion.RangeDispersant;

import org.junit.After;
import org.junit.Before;

public abstract class GatewayPollersTestCase {

  @Before
  public void setUp() {
    cleanBackoffSystemProperties();
  }

  @After
  public void tearDown() {
    cleanBackoffSystemProperties();
  }

  private void cleanBackoffSystemProperties() {
    clearProperty("anypoint.platform.outage_status_codes");
    clearProperty("anypoint.platform.backoff");
  }

  /**
   * Backon differs from backoff only in its third argument, 3 against 5, and its dispersant, 0.3
   * against 0.6. The third argument matches the default backon and backoff step counts asserted in
   * the subclasses.
   */
  protected Round defaultBackonFunction() {
    return new Round(new BoundedExponentialFunction(2.5, 0, 3, 14d, new RangeDispersant(0.3, 1d)));
  }

  protected Round defaultBackoffFunction() {
    return new Round(new BoundedExponentialFunction(2.5, 0, 5, 14d, new RangeDispersant(0.6, 1d)));
  }
}
