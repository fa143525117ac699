/*
 * Checks when DefaultFeatureFlagging reports KEEP_DEFAULT_POLICY_FORMAT as enabled: when the
 * system property below is "true", or when the given Mule version is high enough. It is disabled
 * only for 4.4.0 with the property false or cleared. Each test sets the JVM-wide property after
 * the instance is built, so the result depends on the property's value at the isEnabled call.
 */
package com.garletia.mule.runtime.gw.flagging;

import static com.garletia.mule.runtime.gw.api.config.ApiGatewayFeature.KEEP_DEFAULT_POLICY_FORMAT;
import static java.lang.Boolean.FALSE;
import static java.lang.Boolean.TRUE;
import static org.hamcrest.core.Is.is;
import static org.junit.Assert.assertThat;

import org.junit.Test;
import org.mule.runtime.api.meta.MuleVersion;

public class DefaultFeatureFlaggingTestCase {

  /**
   * System property key consulted by the flag; Boolean.toString supplies "true" or "false".
   */
  private static final String KEEP_DEFAULT_POLICY_FORMAT_PROPERTY = "anypoint.platform.keep.default.policy.format";

  /**
   * JUnit 4 creates a new test instance per test method, so each test gets a fresh object.
   */
  private final DefaultFeatureFlagging featureFlagging = new DefaultFeatureFlagging();

  @Test
  public void enabledByFeatureFlag() {
    final MuleVersion muleVersion = new MuleVersion("4.4.0");
    System.setProperty(KEEP_DEFAULT_POLICY_FORMAT_PROPERTY, Boolean.TRUE.toString());
    assertThat(TRUE, is(featureFlagging.isEnabled(KEEP_DEFAULT_POLICY_FORMAT, muleVersion)));
  }

  @Test
  public void enabledByPolicyMuleVersion() {
    // 4.9.0 meets the version threshold, so a false property still yields enabled.
    final MuleVersion muleVersion = new MuleVersion("4.9.0");
    System.setProperty(KEEP_DEFAULT_POLICY_FORMAT_PROPERTY, Boolean.FALSE.toString());
    assertThat(TRUE, is(featureFlagging.isEnabled(KEEP_DEFAULT_POLICY_FORMAT, muleVersion)));
  }

  @Test
  public void enabledByFFlagAndPolicyMuleVersion() {
    final MuleVersion muleVersion = new MuleVersion("4.9.0");
    System.setProperty(KEEP_DEFAULT_POLICY_FORMAT_PROPERTY, Boolean.TRUE.toString());
    assertThat(TRUE, is(featureFlagging.isEnabled(KEEP_DEFAULT_POLICY_FORMAT, muleVersion)));
  }

  @Test
  public void isEnabledReturnsFalse() {
    final MuleVersion muleVersion = new MuleVersion("4.4.0");
    System.setProperty(KEEP_DEFAULT_POLICY_FORMAT_PROPERTY, Boolean.FALSE.toString());
    assertThat(FALSE, is(featureFlagging.isEnabled(KEEP_DEFAULT_POLICY_FORMAT, muleVersion)));
  }

  @Test
  public void withoutSettingPropertyAndPriorMMV() {
    final MuleVersion muleVersion = new MuleVersion("4.4.0");
    // Cleared so that an absent property behaves like false for 4.4.0.
    System.clearProperty(KEEP_DEFAULT_POLICY_FORMAT_PROPERTY);
    assertThat(FALSE, is(featureFlagging.isEnabled(KEEP_DEFAULT_POLICY_FORMAT, muleVersion)));
  }

  @Test
  public void withoutSettingPropertyAndMmvAtLeast() {
    final MuleVersion muleVersion = new MuleVersion("4.6.0");
    // 4.6.0 already meets the version threshold, so true is expected.
    assertThat(TRUE, is(featureFlagging.isEnabled(KEEP_DEFAULT_POLICY_FORMAT, muleVersion)));
  }
}
