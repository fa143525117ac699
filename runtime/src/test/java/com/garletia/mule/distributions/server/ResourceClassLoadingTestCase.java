package com.garletia.mule.distributions.server;

import static org.hamcrest.MatcherAssert.assertThat;
import static org.mule.test.http.functional.matcher.HttpResponseStatusCodeMatcher.hasStatusCode;

import com.garletia.mule.distributions.server.util.HttpUtils;
import com.garletia.mule.test.infrastructure.EeDistributionTestsUtils;

import io.qameta.allure.Feature;

import java.io.File;

import org.apache.http.HttpResponse;
import org.junit.After;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.mule.runtime.module.artifact.api.descriptor.BundleDescriptor;
import org.mule.tck.junit4.AbstractMuleTestCase;
import org.mule.tck.junit4.rule.DynamicPort;
import org.mule.tck.probe.PollingProber;
import org.mule.test.infrastructure.maven.MavenTestUtils;
import org.mule.test.infrastructure.process.rules.MuleDeployment;

/**
 * Deploys the resource-classloading application, whose flow answers its HTTP listener with a resource it loads
 * through the application's class loader.
 */
@Feature("Integration Tests")
public class ResourceClassLoadingTestCase extends AbstractMuleTestCase {

  private static final String APPLICATION = "resource-classloading";

  protected static final BundleDescriptor applicationDescriptor = new BundleDescriptor.Builder()
      .setGroupId("test")
      .setArtifactId(APPLICATION)
      .setVersion("1.0.0")
      .setClassifier("mule-application")
      .build();

  /**
   * Passed to the server as -M-Dhttp.port and used again for the request URL, so the listener and
   * the test share one free port.
   */
  protected static final String HTTP_PORT = new DynamicPort("http.port").getValue();

  /**
   * Installed while the class loads, before the class rule below reads its absolute path. Static
   * fields initialise in textual order, so this line has to stay above the rule.
   */
  private static final File applicationArtifact = MavenTestUtils.installMavenArtifact(APPLICATION, applicationDescriptor);

  @ClassRule
  public static MuleDeployment standalone = AbstractEeAppControl.builderWithDefaultConfig()
      .withApplications(applicationArtifact.getAbsolutePath())
      .withProperty("-M-Dhttp.port", HTTP_PORT).timeout(120).deploy();

  @Before
  public void attachProperties() {
    standalone.attachProperties();
  }

  @After
  public void attachLogs() {
    standalone.attachServerLog();
    standalone.attachAppLog(applicationDescriptor.getArtifactFileName());
  }

  @Test
  public void resourceIsLoadedByTheApplication() {
    // Retries every 100 ms until the deployment timeout. A failed status assertion counts only as
    // a failed attempt, so a slow deployment does not fail the test by itself.
    PollingProber.probe(AbstractEeAppControl.getDeploymentTimeout(), 100, () -> {
      HttpResponse response = HttpUtils.Get("http://localhost:" + HTTP_PORT + "/").execute().returnResponse();
      assertThat(response, hasStatusCode(200));
      return true;
    });
  }

  @Override
  public int getTestTimeoutSecs() {
    return EeDistributionTestsUtils.DEFAULT_TIMEOUT_TEST_SECS;
  }
}
