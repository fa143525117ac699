/*
 * Checks that BackoffConfiguration.Builder produces default values when nothing is set, and that
 * each setter changes only its own part of the configuration. The expected default functions, and
 * the clearing of the backoff system properties around each test, come from
 * GatewayPollersTestCase.
 */
package com.garletia.mule.runtime.gw.deployment.pollers;

import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.hasSize;
import static org.hamcrest.Matchers.is;

import com.garletia.mule.runtime.gw.backoff.configuration.BackoffConfiguration;
import com.garletia.mule.runtime.gw.backoff.function.BoundedExponentialFunction;
import com.garletia.mule.runtime.gw.backoff.function.Round;
import com.garletia.mule.runtime.gw.backoff.function.dispersion.RangeDispersant;
import com.garletia.mule.runtime.gw.api.config.PlatformClientConfiguration;

import java.util.Arrays;

import org.junit.Test;

public class BackoffConfigurationTestCase extends GatewayPollersTestCase {

  @Test
  public void defaultIfNotConfigured() {
    // The builder is enabled and no setter is called, so every value must be a default: 5 backoff
    // steps, 3 backon steps, 100 percent, the base class functions and the platform's default
    // outage codes.
    BackoffConfiguration configuration = backoffConfigurationBuilder(true).build();
    assertThat(configuration.backoffSteps(), is(5));
    assertThat(configuration.backonSteps(), is(3));
    assertThat(configuration.failurePercentage(), is(100d));
    assertThat(configuration.backoff(), is(defaultBackoffFunction()));
    assertThat(configuration.backon(), is(defaultBackonFunction()));
    assertThat(configuration.statusCodes(), is(PlatformClientConfiguration.DEFAULT_OUTAGE_STATUS_CODES));
  }

  @Test
  public void configureFailurePercentage() {
    BackoffConfiguration configuration = backoffConfigurationBuilder(true).failurePercentage(50d).build();
    assertThat(configuration.failurePercentage(), is(50d));
  }

  @Test
  public void configureStatusCodes() {
    // These are arbitrary codes, 200 included, and the configuration must expose them as a list
    // equal to Arrays.asList of the array, in the same order.
    Integer[] statusCodes = {200, 322, 666};
    BackoffConfiguration configuration = backoffConfigurationBuilder(true).statusCodes(statusCodes).build();
    assertThat(configuration.statusCodes(), is(Arrays.asList(statusCodes)));
  }

  @Test
  public void configureBackoff() {
    // This traces how backoff(2d, 1.5d, 0.33, 15) maps its arguments. 2d stays first, 15 becomes
    // both the step count and the third function argument, 1.5d becomes the fourth, and 0.33 goes
    // into the RangeDispersant alongside 1d.
    BackoffConfiguration configuration = backoffConfigurationBuilder(true).backoff(2d, 1.5d, 0.33, 15).build();
    assertThat(configuration.backoffSteps(), is(15));
    assertThat(configuration.backoff(), is(new Round(new BoundedExponentialFunction(2d, 0, 15, 1.5d, new RangeDispersant(0.33,
        1d)))));
    // Configuring backoff must leave backon at its default.
    assertThat(configuration.backon(), is(defaultBackonFunction()));
  }

  @Test
  public void configureBackon() {
    BackoffConfiguration configuration = backoffConfigurationBuilder(true).backon(2d, 1.5d, 0.33, 15).build();
    assertThat(configuration.backonSteps(), is(15));
    assertThat(configuration.backon(), is(new Round(new BoundedExponentialFunction(2d, 0, 15, 1.5d, new RangeDispersant(0.33,
        1d)))));
    // This mirrors configureBackoff: configuring backon must leave backoff at its default.
    assertThat(configuration.backoff(), is(defaultBackoffFunction()));
  }

  @Test
  public void configurationCanBeDisabled() {
    // With false passed to the builder, the status code list comes out empty; only that value is
    // asserted here.
    BackoffConfiguration configuration = backoffConfigurationBuilder(false).build();
    assertThat(configuration.statusCodes(), hasSize(0));
  }


  /**
   * Passes the flag straight to the Builder constructor, so each test chooses enabled or disabled
   * explicitly.
   */
  private BackoffConfiguration.Builder backoffConfigurationBuilder(boolean backoff) {
    return new BackoffConfiguration.Builder(backoff);
  }
}
