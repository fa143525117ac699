/*
 * Deploys a packaged Mule application from the local Maven repository into a standalone runtime
 * and checks that an HTTP GET to its root answers 200. The deployment is built when the test
 * instance is created, and it passes a dynamic port to the app as a -M-D property. The rule chain
 * sets the JVM version extension enforcement property to LOOSE before the deployment rule starts
 * the runtime, and the test then polls until the app responds.
 */
package com.garletia.mule.distributions.patches;

import static com.garletia.mule.distributions.server.AbstractEeAppControl.builderWithDefaultConfig;
import static com.garletia.mule.distributions.server.util.HttpUtils.Get;
import static com.garletia.mule.test.infrastructure.EeDistributionTestsUtils.DEFAULT_TIMEOUT_TEST_SECS;
import static java.lang.String.format;
import static org.junit.Assert.assertThat;
import static org.mule.test.http.functional.matcher.HttpResponseStatusCodeMatcher.hasStatusCode;
import static org.mule.test.infrastructure.maven.MavenTestUtils.installMavenArtifact;

import io.qameta.allure.Feature;
import io.qameta.allure.Issue;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.RuleChain;
import org.mule.runtime.module.artifact.api.descriptor.BundleDescriptor;
import org.mule.tck.junit4.AbstractMuleTestCase;
import org.mule.tck.junit4.rule.DynamicPort;
import org.mule.tck.junit4.rule.SystemProperty;
import org.mule.tck.probe.PollingProber;
import org.mule.test.infrastructure.process.rules.MuleDeployment;

@Issue("MULE-18900")
@Feature("Integration Tests")
public class ValidationAggregateUnexpectedErrorTestCase extends AbstractMuleTestCase {

  private static final String APPLICATION = "validation-aggregate-unexpected-error";

  /**
   * The classifier mule-application makes installMavenArtifact place the artifact as an
   * application under these coordinates.
   */
  private static final BundleDescriptor applicationDescriptor = new BundleDescriptor.Builder()
      .setGroupId("test")
      .setArtifactId(APPLICATION)
      .setVersion("1.0.0")
      .setClassifier("mule-application")
      .build();

  private static final int TIMEOUT = 120;

  private static final DynamicPort DYNAMIC_PORT = new DynamicPort("httpPort");

  public MuleDeployment standalone = builderWithDefaultConfig()
      .withApplications(installMavenArtifact(APPLICATION, applicationDescriptor).getAbsolutePath())
      .withProperty("-M-DhttpPort", DYNAMIC_PORT.getValue())
      .timeout(TIMEOUT)
      .deploy();

  /**
   * The outer rule sets the system property first and the deployment starts inside it; in the
   * reverse order the runtime would start without LOOSE enforcement.
   */
  @Rule
  public RuleChain configuredStandalone = RuleChain
      .outerRule(new SystemProperty("mule.test.muleParam.-M-Dmule.jvm.version.extension.enforcement", "LOOSE"))
      .around(standalone);

  @Test
  public void billionTestCase() throws Exception {
    // The probe keeps retrying the lambda until it returns true without an assertion error,
    // because the app's listener may not be up yet right after deploy.
    PollingProber.probe(() -> {
      final HttpResponse response =
          Get(format("http://localhost:%d", DYNAMIC_PORT.getNumber())).execute().returnResponse();

      assertThat(response, hasStatusCode(HttpStatus.SC_OK));
      return true;
    });
  }

  /**
   * The per-test timeout is the shared default from the distribution test utilities.
   */
  public int getTestTimeoutSecs() {
    return DEFAULT_TIMEOUT_TEST_SECS;
  }

}
